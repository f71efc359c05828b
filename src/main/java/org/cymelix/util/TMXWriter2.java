/*
 * Streams a TMX 1.4 document through StAX. The constructor writes the declaration, the tmx root
 * and the header, then opens body. Each writeEntry adds one tu with its attributes, properties,
 * note and two tuv elements, and close ends body, the root and the document before closing the
 * file. Calls must come in that order, construction, any number of entries, then a single close,
 * because each step leaves the writer inside the element the next one expects. Indentation is
 * written by hand as character data.
 */
package org.cymelix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a TMX 1.4 file, one translation unit per writeEntry call.
 */
public class TMXWriter2 implements AutoCloseable {
    private final OutputStream out;
    private final XMLStreamWriter xml;
    private final String srcLang;
    private final String traLang;

    public TMXWriter2(File file, Language sourceLanguage, Language targetLanguage, boolean multiple,
            boolean commentary, boolean pluralForms) throws Exception {
        srcLang = sourceLanguage.toString();
        traLang = targetLanguage.toString();
        out = new FileOutputStream(file);
        xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        xml.writeStartDocument("UTF-8", "1.0");
        xml.writeCharacters("\n");
        xml.writeStartElement("tmx");
        xml.writeAttribute("version", "1.4");
        xml.writeCharacters("\n  ");
        // The header is an empty element, so its attributes can follow directly and no end tag is
        // needed.
        xml.writeEmptyElement("header");
        xml.writeAttribute("creationtool", "CymeLix");
        xml.writeAttribute("creationtoolversion", "1");
        xml.writeAttribute("segtype", "sentence");
        xml.writeAttribute("o-tmf", "CymeLix");
        xml.writeAttribute("adminlang", "EN-US");
        xml.writeAttribute("srclang", srcLang);
        xml.writeAttribute("datatype", "plaintext");
        xml.writeCharacters("\n  ");
        xml.writeStartElement("body");
    }

    /** Writes one unit; props holds type and value strings in turn. */
    public void writeEntry(String source, String translation, String note, String creator, long creationDate,
            String changer, long changeDate, List<String> props) throws XMLStreamException {
        xml.writeCharacters("\n    ");
        // Attributes must follow the start tag before any content, so all four are written before
        // the first prop or newline.
        xml.writeStartElement("tu");
        if (!StringUtil.isEmpty(creator)) {
            xml.writeAttribute("creationid", creator);
        }
        // Zero or negative times leave out the date attributes.
        if (creationDate > 0) {
            xml.writeAttribute("creationdate", formatDate(creationDate));
        }
        if (!StringUtil.isEmpty(changer)) {
            xml.writeAttribute("changeid", changer);
        }
        if (changeDate > 0) {
            xml.writeAttribute("changedate", formatDate(changeDate));
        }
        if (props != null) {
            // Entries are read in pairs, type then value; an odd last element is skipped, so a
            // list of three yields one prop.
            for (int i = 0; i + 1 < props.size(); i += 2) {
                xml.writeCharacters("\n      ");
                xml.writeStartElement("prop");
                xml.writeAttribute("type", props.get(i));
                xml.writeCharacters(props.get(i + 1));
                xml.writeEndElement();
            }
        }
        if (!StringUtil.isEmpty(note)) {
            xml.writeCharacters("\n      ");
            xml.writeStartElement("note");
            xml.writeCharacters(note);
            xml.writeEndElement();
        }
        writeTuv(srcLang, source);
        writeTuv(traLang, translation);
        xml.writeCharacters("\n    ");
        xml.writeEndElement();
    }

    private void writeTuv(String lang, String text) throws XMLStreamException {
        xml.writeCharacters("\n      ");
        xml.writeStartElement("tuv");
        // The lang attribute is written with its xml: prefix as a literal name.
        xml.writeAttribute("xml:lang", lang);
        xml.writeStartElement("seg");
        // A null text gives an empty seg element rather than leaving the element out.
        xml.writeCharacters(text == null ? "" : text);
        xml.writeEndElement();
        xml.writeEndElement();
    }

    public void close() throws Exception {
        xml.writeCharacters("\n  ");
        xml.writeEndElement();
        xml.writeCharacters("\n");
        xml.writeEndElement();
        xml.writeCharacters("\n");
        xml.writeEndDocument();
        // Closing the StAX writer does not close the stream beneath it, so the file stream is
        // closed as well.
        xml.close();
        out.close();
    }

    /** TMX date form, e.g. 20240131T235959Z. */
    public static String formatDate(long time) {
        // A new formatter is made on each call and set to UTC, so the trailing Z holds whatever
        // the default time zone is.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(time));
    }
}

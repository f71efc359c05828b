/*
 * Wraps a glossary entry found by the project search as a result. The source, translation and
 * comment are read from the stored entry each time they are asked for. Glossary hits have no entry
 * number, author, revisor, date or properties, so those getters return -1, null or an empty list.
 */
package org.cymelix.core.search;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cymelix.core.glossaries.GlossaryEntryStore;
import org.cymelix.util.OStrings;
import org.cymelix.util.TMXProp;

public class GlossarySearchResultEntry extends FullSearchResultEntry {

    private GlossaryEntryStore m_entry;

    public GlossarySearchResultEntry(GlossaryEntryStore en, List<SearchMatch> src, List<SearchMatch> tra, List<SearchMatch> note) {
        super(src, tra, note);
        m_entry = en;
    }

    @Override
    public int getEntryNum() {
        // The value is -1 because a glossary entry is not a numbered project segment.
        return -1;
    }
    @Override
    public String getPreamble(){
        // The preamble names the glossary by its short name. getFileName uses the long name, which
        // is also the name that FullProjectSearcher's file filter matches against.
        return OStrings.getString("SW_GLOSSARY_RESULT")+": "+m_entry.getOrigin().getShortName()+getMoreString();
    }
    @Override
    public String getSrcText(){
        return m_entry.getSrcText();
    }
    @Override
    public String getTranslation(){
        return m_entry.getLocText();
    }
    @Override
    public String getNote(){
        return m_entry.getCommentText();
    }
    @Override
    public String getFileName() {
        return OStrings.getString("SW_GLOSSARY_RESULT")+": "+m_entry.getOrigin().getLongName();
    }
    
    // Case not supported for glossaries
    @Override
    public String getAuthor() { return null; }
    @Override
    public String getRevisor() { return null; }
    @Override
    public Date getDate() { return null; }
    @Override
    public List<TMXProp> getProperties() { return Collections.emptyList(); }
}

package org.cymelix.core.glossaries;

/**
 * One glossary term: source, target, comment and the glossary it comes from.
 */
public class GlossaryEntryStore {
    private final String srcText;
    private final String locText;
    private final String commentText;
    private final IGlossary origin;

    public GlossaryEntryStore(String srcText, String locText, String commentText, IGlossary origin) {
        this.srcText = srcText;
        this.locText = locText;
        this.commentText = commentText;
        this.origin = origin;
    }

    public String getSrcText() {
        return srcText;
    }

    public String getLocText() {
        return locText;
    }

    public String getCommentText() {
        return commentText;
    }

    public IGlossary getOrigin() {
        return origin;
    }
}

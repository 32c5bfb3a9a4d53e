package com.peldavik.qismo.chat.util;

public class NoteStyle {
    /**
     * text keeps the raw line, which getText and the remove steps use; processedText is the copy
     * that loses its markers.
     */
    private String text;
    private String processedText;
    private String firstStyle = "";
    private String lastStyle = "";
    private String lineSeparator = "<br>";
    private String underLine = "<hr>";

    private boolean lastLine = false;
    private boolean withUnderLine = false;

    /**
     * Trims surrounding whitespace. lastLine stays false, so this form always gets a trailing br
     * tag.
     */
    private NoteStyle(String text) {
        this.text = text;
        this.processedText = text.trim();
    }

    /**
     * Removes line breaks but keeps surrounding spaces, and a lastLine of true suppresses the
     * trailing br tag.
     */
    private NoteStyle(String text, boolean lastLine) {
        this.text = text;
        this.processedText = text.replace("\n", "").replace("\r", "");
        this.lastLine = lastLine;
    }

    public static NoteStyle from(String text) {
        return new NoteStyle(text);
    }

    public static NoteStyle from(String text, boolean lastLine) {
        return new NoteStyle(text, lastLine);
    }

    private void genericList() {
        // When the raw line starts with >, every > in processedText is removed. Otherwise temp is
        // empty, the replace changes nothing, and only the trim applies.
        String temp = text.startsWith(">") ? ">" : "";
        processedText = processedText.replace(temp, "").trim();
    }

    private void header() {
        String temp = "";
        // The longest marker is tested first because every longer one contains the shorter ones.
        // For example, '## Title' matches only the h2 branch, and processedText becomes 'Title'.
        if (text.contains("###### ")) {
            firstStyle = firstStyle + "<h6>";
            lastStyle = lastStyle + "</h6>";
            temp = "######";
        } else if (text.contains("##### ")) {
            firstStyle = firstStyle + "<h5>";
            lastStyle = lastStyle + "</h5>";
            temp = "#####";
        } else if (text.contains("#### ")) {
            firstStyle = firstStyle + "<h4>";
            lastStyle = lastStyle + "</h4>";
            temp = "####";
        } else if (text.contains("### ")) {
            firstStyle = firstStyle + "<h3>";
            lastStyle = lastStyle + "</h3>";
            temp = "### ";
        } else if (text.contains("## ")) {
            firstStyle = firstStyle + "<h2>";
            lastStyle = lastStyle + "</h2>";
            temp = "##";
        } else if (text.contains("# ")) {
            firstStyle = firstStyle + "<h1>";
            lastStyle = lastStyle + "</h1>";
            temp = "#";
        }

        processedText = processedText.replace(temp, "").trim();
    }

    private void italicAndBold() {

        String temp;
        // Markers are tested longest first, and closing tags are prepended so they sit inside any
        // header closing tag. Example: '## **Hi**' gives <h2><b>Hi</b></h2> through
        // getTextWithStyle.
        if (processedText.contains("***") && processedText.endsWith("***")) {
            temp = "***";
            firstStyle = firstStyle + "<i><b>";
            lastStyle = "</i></b>" + lastStyle;
        } else if (processedText.contains("**") && processedText.endsWith("**")) {
            temp = "**";
            firstStyle = firstStyle + "<b>";
            lastStyle = "</b>" + lastStyle;

        } else if (processedText.contains("*") && processedText.endsWith("*")) {
            temp = "*";
            firstStyle = firstStyle + "<i>";
            lastStyle = "</i>" + lastStyle;
        } else {
            temp = "";
        }
        processedText = processedText.replace(temp, "").trim();

    }

    private void underLine(){
        if (processedText.startsWith("*")){
            processedText = processedText.replace("*","").trim();
            withUnderLine = true;
        }
    }

    private void urlStyle() {
        if (text.contains("(http://")) {
            int start = text.indexOf("[");
            int end = text.lastIndexOf(")");
            if (start != -1 && end != -1) {
                String primary = text.substring(0, start);
                String color = "<font color='LightGray'>";
                String font = "</font>";
                String second = text.substring(start, end + 1);
                text = primary + color + second + font;

            }
        }
    }

    private void urlTextStyle() {
        // Applies the same wrapping as urlStyle, but to the stripped copy rather than the raw
        // line.
        if (processedText.contains("(http://")) {
            int start = processedText.indexOf("[");
            int end = processedText.lastIndexOf(")");
            if (start != -1 && end != -1) {
                String primary = processedText.substring(0, start);
                String color = "<font color='LightGray'>";
                String font = "</font>";
                String second = processedText.substring(start, end + 1);
                processedText = primary + color + second + font;
            }
        }
    }


//---------------------------Step for remove all style in text input-----------------------------------

    private void removeHeader() {
        // start stays 0 when no tag pair matches, and the check below then skips removal; the same
        // check also skips a pair whose opening tag begins the text. Pairs are tried from h6 down
        // to h1.
        int start = 0;
        int end = 0;
        if (text.contains("<h6>") && text.contains("</h6>")) {
            start = text.indexOf("<h6>");
            end = text.lastIndexOf("</h6>");
        }else if (text.contains("<h5>") && text.contains("</h5>")) {
            start = text.indexOf("<h5>");
            end = text.lastIndexOf("</h5>");
        }else if (text.contains("<h4>") && text.contains("</h4>")) {
            start = text.indexOf("<h4>");
            end = text.lastIndexOf("</h4>");
        }else if (text.contains("<h3>") && text.contains("</h3>")) {
            start = text.indexOf("<h3>");
            end = text.lastIndexOf("</h3>");
        }else if (text.contains("<h2>") && text.contains("</h2>")) {
            start = text.indexOf("<h2>");
            end = text.lastIndexOf("</h2>");
        }else if (text.contains("<h1>") && text.contains("</h1>")) {
            start = text.indexOf("<h1>");
            end = text.lastIndexOf("</h1>");
        }
        if (start != 0 && end > 0) {
            text = text.replace(text.substring(start, end + 1), "").trim();
        }
    }

    private void RemoveItalicAndBold(){
        int start = 0;
        int end = 0;
        if (text.contains("<i><b>") && text.contains("</i></b>")) {
            start = text.indexOf("<i><b>");
            end = text.lastIndexOf("</i></b>");
        }else if (text.contains("<i>") && text.contains("</i><")) {
            start = text.indexOf("<i>");
            end = text.lastIndexOf("</i>");
        }else if (text.contains("<b>") && text.contains("</b>")) {
            start = text.indexOf("<b>");
            end = text.lastIndexOf("</b>");
        }

        if (start != 0 && end > 0) {
            text = text.replace(text.substring(start, end + 1), "").trim();
        }
    }

    private void removeUrlStyle() {
        int start = 0;
        int end = 0;

        if (text.contains("<font color='LightGray'>") && text.contains("</font>")) {
            start = text.indexOf("<font color='LightGray'>");
            end = text.lastIndexOf("</font>");
            text = text.replace(text.substring(start, end + 1), "").trim();
        }
    }


//---------------------------------------Last step-------------------------------------------------

    public String getText() {
        genericList();
        header();
        italicAndBold();
        urlStyle();
        // Wraps the raw line rather than processedText, so markers such as # and * stay inside the
        // tags.
        text = firstStyle + text + lastStyle;
        if (!lastLine) text += lineSeparator;
        return text;
    }

    public String getTextWithStyle() {
        genericList();
        header();
        italicAndBold();
        urlTextStyle();
        processedText = firstStyle + processedText + lastStyle;
        if (!lastLine) processedText += lineSeparator;
        return processedText;
    }

    public String getTextWithoutStyle() {
        // Order: headers, then emphasis, then the grey link span, each cut from the first opening
        // tag of its kind toward the last closing one.
        removeHeader();
        RemoveItalicAndBold();
        removeUrlStyle();
        return text;
    }

}

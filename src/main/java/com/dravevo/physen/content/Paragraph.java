package com.dravevo.physen.content;

/**
 * Values are fixed at construction because there are no setters. Nothing checks that fromPage does
 * not exceed toPage.
 */
public class Paragraph {
    private boolean isMain;
    private String title;
    private int fromPage;
    private int toPage;

    public Paragraph(boolean isMain, String title, int fromPage, int toPage) {
        this.isMain = isMain;
        this.title = title;
        this.fromPage = fromPage;
        this.toPage = toPage;
    }

    public String getTitle() {
        return title;
    }

    public boolean isMain() {
        return isMain;
    }

    public int getFromPage() {
        return fromPage;
    }

    public int getToPage() {
        return toPage;
    }
}

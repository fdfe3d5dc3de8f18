// Stand-in for the PDF renderer view (com.joanzapata.pdfview), written from PDFActivity. It draws
// no pages: load() shows the file's name and its page count (the "/Type /Page" objects in it), or
// says the file can't be shown.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void recycle() {
        setText(null);
    }

    private void show(File file) {
        int pageCount = 0;
        if (file != null) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                Matcher m = PAGE.matcher(new String(data, "ISO-8859-1"));
                while (m.find()) {
                    pageCount++;
                }
            } catch (IOException e) {
                pageCount = 0;
            }
        }
        String name = file == null ? "" : file.getName();
        setText(pageCount > 0 ? name + "\n" + pageCount + (pageCount == 1 ? " page" : " pages")
                : "Can't show " + name);
    }

    /** Options are accepted for the caller's sake; only load() does anything. */
    public class Configurator {
        private final File file;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public void load() {
            show(file);
        }
    }
}

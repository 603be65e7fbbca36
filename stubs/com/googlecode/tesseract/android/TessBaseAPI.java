/*
 * Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI (a JNI wrapper of the
 * Tesseract OCR engine). It runs the host's Tesseract command (Debian's tesseract-ocr) on the
 * bitmap's pixels, with the same data directory, language, engine mode and variables, reading the
 * page as one uniform block of text (page segmentation mode 6), the library's default.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TessBaseAPI {
    private String dataPath;
    private String language;
    private int engineMode;
    private final Map<String, String> variables = new LinkedHashMap<>();
    private int width;
    private int height;
    private int[] pixels;

    /** datapath is the directory that holds tessdata/; false when the language's model is missing. */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        if (!new File(new File(datapath, "tessdata"), language + ".traineddata").isFile()) return false;
        this.dataPath = datapath;
        this.language = language;
        this.engineMode = ocrEngineMode;
        return true;
    }

    public boolean setVariable(String name, String value) {
        variables.put(name, value);
        return true;
    }

    public void setImage(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Writes the image as an 8-bit grey PGM file and returns the text Tesseract reads from it. */
    public String getUTF8Text() {
        if (dataPath == null || pixels == null) throw new IllegalStateException("OCR not initialised");
        File image = null;
        try {
            image = File.createTempFile("ocr", ".pgm");
            try (OutputStream out = new FileOutputStream(image)) {
                out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                byte[] row = new byte[width];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int c = pixels[y * width + x];
                        int alpha = c >>> 24, grey = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                        // Transparent pixels count as white paper.
                        row[x] = (byte) (255 - (255 - grey) * alpha / 255);
                    }
                    out.write(row);
                }
            }
            List<String> command = new ArrayList<>(List.of("tesseract", image.getAbsolutePath(), "stdout",
                    "--tessdata-dir", new File(dataPath, "tessdata").getAbsolutePath(), "-l", language, "--oem", Integer.toString(engineMode), "--psm", "6"));
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                command.add("-c");
                command.add(variable.getKey() + "=" + variable.getValue());
            }
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) { in.transferTo(text); }
            if (process.waitFor() != 0) throw new IllegalStateException("OCR failed");
            return text.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("OCR engine unavailable", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("OCR interrupted", e);
        } finally {
            if (image != null) image.delete();
        }
    }

    public void recycle() {
        pixels = null;
        dataPath = null;
    }
}

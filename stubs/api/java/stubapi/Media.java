/*
 * Stand-in for the song files and pictures the app's music server links to: each is generated in
 * code when asked for, so no media file ships with the project. Audio is a sine-tone WAV lasting
 * the song's listed duration; pictures are solid-colour PNGs whose colour follows from the name.
 */
package stubapi;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

final class Media {
    static final int SAMPLE_RATE = 8000;

    private Media() {
    }

    /** Mono 16-bit PCM WAV of the given length, a sine at the given pitch with short fades. */
    static byte[] wav(int seconds, double frequency) {
        int samples = SAMPLE_RATE * Math.max(1, seconds);
        int dataSize = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1);            // PCM, mono
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);          // sample rate, byte rate
        b.putShort((short) 2).putShort((short) 16);            // block align, bits per sample
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        double fade = SAMPLE_RATE * 0.05;
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / fade);
            double value = Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 8000 * envelope;
            b.putShort((short) Math.round(value));
        }
        return b.array();
    }

    /** Seconds of an "mm:ss" or "h:mm:ss" duration; 2 when it cannot be read. */
    static int seconds(String duration) {
        try {
            int total = 0;
            for (String part : duration.trim().split(":")) {
                total = total * 60 + Integer.parseInt(part.trim());
            }
            return total > 0 ? total : 2;
        } catch (RuntimeException e) {
            return 2;
        }
    }

    /** Square PNG of one colour, chosen from the name so the same picture always looks the same. */
    static byte[] png(String name, int size) {
        int hash = name.hashCode() & 0x7fffffff;
        Color color = Color.getHSBColor((hash % 360) / 360f, 0.55f, 0.80f);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = color.getRGB();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}

package com.evlaro.stubs;

import com.evlaro.common.InDesignWrapper;
import com.evlaro.common.io.NativeByteBufferOutputStream;
import com.evlaro.common.io.PMInputStream;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Stand-in for the host, not the host itself: it does the host's part of the SVG kit's life and
 * no more. It starts the kit, measures, previews and draws each file through a native stream, and
 * stops the kit. Its native calls are in the stand-in library idjni (stubs/src/main/c).
 *
 * <pre>HostStandIn [-flattening] installDir file.svg...</pre>
 *
 * The preview is saved as file.svg.png and the calls drawn into the port as file.svg.txt. When
 * installDir has a lib folder, the later kit MathKit is bound from it too.
 */
public final class HostStandIn {

    private static final String SVG_KIT = "SvgKit";
    private static final String MATH_KIT = "MathKit";
    private static final String ENGINE_CLASS = "com.evlaro.svg.SvgEngine";

    private HostStandIn() {
    }

    public static native long openPort();

    public static native String closePort(long port);

    public static native long openStream(String path);

    public static native void releaseStream(long stream);

    public static native long allocateBuffer(int size);

    public static native byte[] readBuffer(long address, int size);

    public static native void freeBuffer(long address);

    public static void main(String[] args) throws Exception {
        boolean flattening = args.length > 0 && args[0].equals("-flattening");
        int first = flattening ? 1 : 0;
        String installDir = args[first];

        System.out.println("initKit " + SVG_KIT + ": " + InDesignWrapper.initKit(SVG_KIT, installDir));
        boolean mathKit = new File(installDir, "lib").isDirectory();
        if (mathKit) {
            System.out.println("initKit " + MATH_KIT + ": " + InDesignWrapper.initKit(MATH_KIT, installDir));
            System.out.println("each kit has its own " + ENGINE_CLASS + ": "
                    + (InDesignWrapper.loadKitClass(SVG_KIT, ENGINE_CLASS)
                    != InDesignWrapper.loadKitClass(MATH_KIT, ENGINE_CLASS)));
        }

        for (int i = first + 1; i < args.length; i++) {
            String file = args[i];
            double[] size = measure(file, SVG_KIT);
            System.out.println(file + ": " + size[0] + " x " + size[1] + " pt");
            if (mathKit) {
                double[] mathSize = measure(file, MATH_KIT);
                System.out.println(file + " (" + MATH_KIT + "): " + mathSize[0] + " x " + mathSize[1] + " pt");
            }
            preview(file, (int) Math.max(1, Math.round(size[0])), (int) Math.max(1, Math.round(size[1])));
            draw(file, flattening);
        }

        if (mathKit) {
            System.out.println("stopKit " + MATH_KIT + ": " + InDesignWrapper.stopKit(MATH_KIT));
        }
        System.out.println("stopKit " + SVG_KIT + ": " + InDesignWrapper.stopKit(SVG_KIT));
    }

    // The host holds the stream once and the PMInputStream retains it; the host lets go of its
    // hold when done.
    private static PMInputStream open(String file, long stream) throws IOException {
        if (stream == 0) {
            throw new IOException("Cannot read " + file);
        }
        return new PMInputStream(stream, 0, null);
    }

    static double[] measure(String file, String kit) throws IOException {
        long stream = openStream(file);
        try {
            return InDesignWrapper.getImagePointSize(open(file, stream), kit);
        } finally {
            releaseStream(stream);
        }
    }

    static void preview(String file, int width, int height) throws IOException {
        int size = width * height * 3;
        long stream = openStream(file);
        long buffer = allocateBuffer(size);
        try {
            boolean done = InDesignWrapper.generateRgbPreview(open(file, stream), width, height,
                    new NativeByteBufferOutputStream(buffer, size), SVG_KIT);
            System.out.println(file + ": preview " + width + " x " + height + ": " + done);
            if (done) {
                byte[] rgb = readBuffer(buffer, size);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                for (int p = 0; p < width * height; p++) {
                    image.setRGB(p % width, p / width,
                            (rgb[3 * p] & 0xFF) << 16 | (rgb[3 * p + 1] & 0xFF) << 8 | rgb[3 * p + 2] & 0xFF);
                }
                ImageIO.write(image, "png", new File(file + ".png"));
            }
        } finally {
            freeBuffer(buffer);
            releaseStream(stream);
        }
    }

    static void draw(String file, boolean flattening) throws IOException {
        long stream = openStream(file);
        long port = openPort();
        try {
            InDesignWrapper.draw(open(file, stream), port, 0, 0, flattening, 0, SVG_KIT);
        } finally {
            Files.writeString(Path.of(file + ".txt"), closePort(port));
            releaseStream(stream);
        }
        System.out.println(file + ": drawing recorded in " + file + ".txt");
    }
}

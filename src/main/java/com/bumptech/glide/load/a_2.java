/*
 * Asks a list of image header parsers, in list order, for an image's orientation or type, reading
 * from an InputStream, a ByteBuffer or a ParcelFileDescriptorRewinder. Each public entry point
 * wraps its source in a callback that runs one parser and then restores or releases that source,
 * so every parser gets the same input. The d and h loops feed the parsers to the callback one at a
 * time and return the first definite answer. A null stream or buffer short-circuits to -1 or
 * ImageType.UNKNOWN without consulting any parser.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import buffer.ByteBufferReleaser;

import pool.BytePool;

import stream.BufferedInputStreamWrapper;

public abstract class a_2 {

    /**
     * Runs a single parser against a captured source and returns its orientation; -1 means that
     * parser could not tell.
     */
    public interface g_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Runs a single parser against a captured source and returns its type; UNKNOWN means that
     * parser could not tell.
     */
    public interface h_2 {
        ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public static int b(List<ImageHeaderParser> list, InputStream inputStream, BytePool bytePool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // Mark and reset are needed so each parser can reread the header, so a stream without them
        // is wrapped in a BufferedInputStreamWrapper backed by the pool.
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStreamWrapper(inputStream, bytePool);
        }
        final InputStream inputStream2 = inputStream;
        // 5242880 is 5 * 1024 * 1024, so a parser may read up to 5 MiB past the mark and reset can
        // still return here.
        inputStream2.mark(5242880);
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(inputStream2, bytePool);
                } finally {
                    // The reset sits in finally so a throwing parser still leaves the stream at
                    // the mark for the caller.
                    inputStream2.reset();
                }
            }
        });
    }

    public static int c(List<ImageHeaderParser> list, final ByteBuffer byteBuffer, final BytePool bytePool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(byteBuffer, bytePool);
                } finally {
                    // The buffer is passed to ByteBufferReleaser after every parser, whether that
                    // parser succeeded or failed.
                    ByteBufferReleaser.release(byteBuffer);
                }
            }
        });
    }

    /**
     * Each parser gets a fresh FileInputStream on the rewound descriptor, wrapped for buffering.
     */
    public static int a(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final BytePool bytePool) throws IOException {
        return d(list, new g_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                BufferedInputStreamWrapper bufferedInputStreamWrapper = null;
                int orientation;
                try {
                    bufferedInputStreamWrapper = new BufferedInputStreamWrapper(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), bytePool);
                    orientation = imageHeaderParser.getOrientation(bufferedInputStreamWrapper, bytePool);
                } catch (Throwable th) {
                    if (bufferedInputStreamWrapper != null) {
                        bufferedInputStreamWrapper.release();
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw th;
                }
                // The success path does the same cleanup, so the descriptor is rewound after every
                // parser.
                bufferedInputStreamWrapper.release();
                parcelFileDescriptorRewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    /**
     * Returns the first result that is not -1. For example, with parser results -1 and then 6, it
     * returns 6 and never calls any later parser. An empty list gives -1, and an exception from
     * any parser ends the loop and propagates.
     */
    public static int d(List<ImageHeaderParser> list, g_2 orientationCallback) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int parse = orientationCallback.a(list.get(i));
            if (parse != -1) {
                return parse;
            }
        }
        return -1;
    }

    /**
     * Same mark-and-reset scheme as the orientation stream path, but it asks getType, which takes
     * no pool.
     */
    public static ImageType f(List<ImageHeaderParser> list, InputStream inputStream, BytePool bytePool) throws IOException {
        if (inputStream == null) {
            return ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new BufferedInputStreamWrapper(inputStream, bytePool);
        }
        final InputStream inputStream2 = inputStream;
        inputStream2.mark(5242880);
        return h(list, new h_2() {
            @Override
            public ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(inputStream2);
                } finally {
                    inputStream2.reset();
                }
            }
        });
    }

    /**
     * The ByteBuffer type lookup needs no pool, because getType on a buffer takes none.
     */
    public static ImageType g(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageType.UNKNOWN;
        }
        return h(list, new h_2() {
            @Override
            public ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(byteBuffer);
                } finally {
                    ByteBufferReleaser.release(byteBuffer);
                }
            }
        });
    }

    public static ImageType e(List<ImageHeaderParser> list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final BytePool bytePool) throws IOException {
        return h(list, new h_2() {
            @Override
            public ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                BufferedInputStreamWrapper bufferedInputStreamWrapper = null;
                ImageType type;
                try {
                    bufferedInputStreamWrapper = new BufferedInputStreamWrapper(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), bytePool);
                    type = imageHeaderParser.getType(bufferedInputStreamWrapper);
                } catch (Throwable th) {
                    if (bufferedInputStreamWrapper != null) {
                        bufferedInputStreamWrapper.release();
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw th;
                }
                bufferedInputStreamWrapper.release();
                parcelFileDescriptorRewinder.rewindAndGet();
                return type;
            }
        });
    }

    /**
     * Returns the first result other than UNKNOWN. For example, UNKNOWN, then JPEG, gives JPEG. An
     * empty list gives UNKNOWN.
     */
    public static ImageType h(List<ImageHeaderParser> list, h_2 typeCallback) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageType parse = typeCallback.a(list.get(i));
            if (parse != ImageType.UNKNOWN) {
                return parse;
            }
        }
        return ImageType.UNKNOWN;
    }
}

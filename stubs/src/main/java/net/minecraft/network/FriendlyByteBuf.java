// Stand-in for the host (Minecraft 1.21.1): a growable byte buffer with the game's string and boolean encoding.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    /**
     * Backed by its own array that grows by doubling, unlike the game's class, which wraps a Netty
     * ByteBuf handed to its constructor.
     */
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    /** Writes a VarInt byte count and the UTF-8 bytes; refuses strings over maxLength characters. */
    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Throws IllegalArgumentException here, where the game's string writer throws Netty's
            // EncoderException for the same length checks.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + encoded.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(encoded.length);
        writeBytes(encoded);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    /** Reads what writeUtf wrote; refuses a string over maxLength characters. */
    public String readUtf(int maxLength) {
        int byteCount = readVarInt();
        if (byteCount > maxLength * 3) {
            // Length errors here are IllegalArgumentException; the game reports them as Netty's
            // DecoderException.
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + byteCount + " > " + maxLength * 3 + ")");
        }
        if (byteCount < 0 || byteCount > readableBytes()) {
            throw new IllegalArgumentException("The received encoded string buffer length is not valid (" + byteCount + ")");
        }
        String value = new String(bytes, readerIndex, byteCount, StandardCharsets.UTF_8);
        readerIndex += byteCount;
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        writeBytes(new byte[] {(byte) (value ? 1 : 0)});
        return this;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeBytes(new byte[] {(byte) ((value & 0x7F) | 0x80)});
            value >>>= 7;
        }
        writeBytes(new byte[] {(byte) value});
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        // Fails with IllegalArgumentException, where the game's VarInt reader throws a plain
        // RuntimeException with this message.
        throw new IllegalArgumentException("VarInt too big");
    }

    private byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") exceeds writerIndex(" + writerIndex + ")");
        }
        return bytes[readerIndex++];
    }

    private void writeBytes(byte[] source) {
        if (writerIndex + source.length > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + source.length));
        }
        System.arraycopy(source, 0, bytes, writerIndex, source.length);
        writerIndex += source.length;
    }
}

/*
 * Runs each payload codec of NetworkPackets through an encode and a decode on one buffer and
 * checks four things: every field survives, no bytes are left unread, an empty structure id comes
 * back as null, and strings that are too long fail.
 */
package com.example.firststeps.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.example.firststeps.network.NetworkPackets.HelloPacket;
import com.example.firststeps.network.NetworkPackets.StructureDataPacket;
import com.example.firststeps.network.NetworkPackets.StyleSyncPacket;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

/** N1: each payload's codec as the network layer runs it. */
class NetworkPacketsTest {
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, packet);
        T decoded = codec.decode(buf);
        // Leftover bytes would mean encode writes something decode never reads, which would shift
        // every field read after it.
        assertEquals(0, buf.readableBytes(), "every byte written is read back");
        return decoded;
    }

    @Test
    void codecsRoundTripTheirFields() {
        assertEquals(new HelloPacket("1.0.0"), roundTrip(HelloPacket.STREAM_CODEC, new HelloPacket("1.0.0")));
        StyleSyncPacket style = new StyleSyncPacket("server_config.title.color", "#FFAA00");
        assertEquals(style, roundTrip(StyleSyncPacket.STREAM_CODEC, style));
        StructureDataPacket data = new StructureDataPacket("minecraft:village_plains", true);
        assertEquals(data, roundTrip(StructureDataPacket.STREAM_CODEC, data));
    }

    @Test
    void emptyStructureIdDecodesAsNull() {
        assertEquals(new StructureDataPacket(null, false), roundTrip(StructureDataPacket.STREAM_CODEC, new StructureDataPacket(null, false)));
        // null and an empty id decode alike, as null, while the boolean is kept as written.
        assertEquals(new StructureDataPacket(null, true), roundTrip(StructureDataPacket.STREAM_CODEC, new StructureDataPacket("", true)));
    }

    @Test
    void overLongStringIsRefusedOnDecode() {
        // Either call inside roundTrip may throw here; only the failure itself is asserted.
        assertThrows(RuntimeException.class, () -> roundTrip(HelloPacket.STREAM_CODEC, new HelloPacket("v".repeat(65))));
        assertThrows(RuntimeException.class, () -> roundTrip(StructureDataPacket.STREAM_CODEC, new StructureDataPacket("x".repeat(257), true)));
    }
}

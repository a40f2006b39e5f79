// Stand-in for the host (NeoForge 21.1): records each payload type with its codec and handler.
package net.neoforged.neoforge.network.registration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(
            String version, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> TO_CLIENT = new LinkedHashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // A type registered again here replaces the earlier codec and handler; NeoForge throws
        // when a payload type is registered twice.
        TO_CLIENT.put(type, new Registration<>(version, codec, handler));
        return this;
    }

    /** Network side: the server-to-client payloads registered so far, by type. */
    public static Map<CustomPacketPayload.Type<?>, Registration<?>> clientboundRegistrations() {
        return Collections.unmodifiableMap(TO_CLIENT);
    }
}

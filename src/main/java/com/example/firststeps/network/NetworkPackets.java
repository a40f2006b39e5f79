/*
 * Defines three server-to-client payloads. Each is a record with a Type keyed by an ID in the
 * mod's namespace and a StreamCodec that writes and reads its fields in the same order.
 * registerPayloads runs from the mod bus at startup and registers the payloads under a version
 * string taken from the mod's own version. Each handler queues work that passes the decoded packet
 * to the client mod instance.
 */
package com.example.firststeps.network;

import com.example.firststeps.FirstStepsClientMod;
import com.example.firststeps.FirstStepsNeoForge;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Custom packet definitions for FirstSteps mod.
 * Uses NeoForge payload registration with StreamCodec.
 */
public final class NetworkPackets {

    /**
     * All three IDs share the mod's namespace; only the path tells the payloads apart.
     */
    public static final ResourceLocation HELLO_ID = ResourceLocation.fromNamespaceAndPath(FirstStepsNeoForge.MOD_ID, "hello");
    public static final ResourceLocation STYLE_SYNC_ID = ResourceLocation.fromNamespaceAndPath(FirstStepsNeoForge.MOD_ID, "style_sync");
    public static final ResourceLocation STRUCTURE_DATA_ID = ResourceLocation.fromNamespaceAndPath(FirstStepsNeoForge.MOD_ID, "structure_data");

    private NetworkPackets() {}

    /**
     * Lightweight handshake packet. Payload is a short version string.
     */
    public record HelloPacket(String version) implements CustomPacketPayload {
        public static final Type<HelloPacket> TYPE = new Type<>(HELLO_ID);

        /**
         * The encoder writes the string without a length cap, but the decoder accepts at most 64
         * characters, so the sender must keep the version within that.
         */
        public static final StreamCodec<FriendlyByteBuf, HelloPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeUtf(pkt.version()),
            buf -> new HelloPacket(buf.readUtf(64))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Style synchronization packet from server to client.
     * Carries a key/value pair.
     */
    public record StyleSyncPacket(String key, String value) implements CustomPacketPayload {
        public static final Type<StyleSyncPacket> TYPE = new Type<>(STYLE_SYNC_ID);

        public static final StreamCodec<FriendlyByteBuf, StyleSyncPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The key is written before the value; the decoder reads them in this same order.
                buf.writeUtf(pkt.key());
                buf.writeUtf(pkt.value());
            },
            buf -> new StyleSyncPacket(
                buf.readUtf(256),   // key (max 256 chars)
                buf.readUtf(1024)   // value (max 1024 chars)
            )
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Structure data packet containing a structure identifier and visibility state.
     * A null identifier is sent as an empty string.
     */
    public record StructureDataPacket(String structureId, boolean visible) implements CustomPacketPayload {
        public static final Type<StructureDataPacket> TYPE = new Type<>(STRUCTURE_DATA_ID);

        public static final StreamCodec<FriendlyByteBuf, StructureDataPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // A null id is written as an empty string, and the decoder maps an empty string
                // back to null, so an empty id and a null id arrive as the same value.
                buf.writeUtf(pkt.structureId() == null ? "" : pkt.structureId());
                buf.writeBoolean(pkt.visible());
            },
            buf -> {
                String structureId = buf.readUtf(256);
                // The boolean is read after the id because that is the order the encoder wrote
                // them in.
                boolean visible = buf.readBoolean();
                return new StructureDataPacket(
                    structureId.isEmpty() ? null : structureId,
                    visible
                );
            }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers the custom payloads with NeoForge.
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides register with this version string, so client and server must agree on it for
        // these payloads to be accepted.
        final String protocolVersion = getProtocolVersion();
        final PayloadRegistrar registrar = event.registrar(protocolVersion);

        // playToClient registers each payload for the server-to-client direction only, with the
        // handler running on the receiving client.
        registrar.playToClient(HelloPacket.TYPE, HelloPacket.STREAM_CODEC, NetworkPackets::handleHelloPacket);
        registrar.playToClient(StyleSyncPacket.TYPE, StyleSyncPacket.STREAM_CODEC, NetworkPackets::handleStyleSyncPacket);
        registrar.playToClient(StructureDataPacket.TYPE, StructureDataPacket.STREAM_CODEC, NetworkPackets::handleStructureDataPacket);
    }

    private static String getProtocolVersion() {
        // If no container with the mod id is found, the version falls back to "dev".
        return ModList.get()
            .getModContainerById(FirstStepsNeoForge.MOD_ID)
            .map(container -> container.getModInfo().getVersion().toString())
            .orElse("dev");
    }

    private static void handleHelloPacket(HelloPacket packet, IPayloadContext context) {
        // enqueueWork runs the client call on the main game thread rather than in the packet
        // handler's own context.
        context.enqueueWork(() -> FirstStepsClientMod.getOrCreateInstance().handleHelloPacket(packet));
    }

    private static void handleStyleSyncPacket(StyleSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> FirstStepsClientMod.getOrCreateInstance().handleStyleSyncPacket(packet));
    }

    private static void handleStructureDataPacket(StructureDataPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> FirstStepsClientMod.getOrCreateInstance().handleStructureDataPacket(packet));
    }
}

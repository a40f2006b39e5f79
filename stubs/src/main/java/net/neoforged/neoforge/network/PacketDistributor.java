// Stand-in for the host (NeoForge 21.1): sends a payload to a player's client through its codec.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Encodes the payload into bytes with its registered codec, decodes it again as the client would,
     * records it as received by the player's client, and runs the client handler; the client's main
     * thread is this thread, so queued work runs at once.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.clientboundRegistrations().get(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Unknown payload type " + payload.type().id());
        }
        deliver(player, registration, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(ServerPlayer player, PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        registration.codec().encode(buf, (T) payload);
        T received = registration.codec().decode(buf);
        player.clientReceived.add(received);
        IPayloadContext context = task -> {
            task.run();
            return CompletableFuture.completedFuture(null);
        };
        // The handler runs before sendToPlayer returns, whereas NeoForge runs it later on the
        // client's network thread.
        registration.handler().handle(received, context);
    }
}

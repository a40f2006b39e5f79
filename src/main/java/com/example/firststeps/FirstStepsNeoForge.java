/*
 * Common entry point: the constructor loads config, registers the payload types on the mod bus and
 * the player-login listener on the game bus, and defers server-mod initialization to common setup.
 * Each login by a server player is then forwarded to the server mod singleton.
 */
package com.example.firststeps;

import com.example.firststeps.config.ModConfig;
import com.example.firststeps.network.NetworkPackets;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * NeoForge common bootstrap entry point.
 */
@Mod(FirstStepsNeoForge.MOD_ID)
public final class FirstStepsNeoForge {

    public static final String MOD_ID = "firststeps";

    public FirstStepsNeoForge(IEventBus modBus, ModContainer modContainer) {
        // Config is loaded in the constructor, before any listener registered below can fire.
        ModConfig.load();
        modBus.addListener(NetworkPackets::registerPayloads);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        modBus.addListener(FirstStepsNeoForge::onCommonSetup);
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the initialization on the main thread after the parallel setup phase,
        // not on a setup worker thread.
        event.enqueueWork(() -> new FirstStepsServerMod().onInitialize());
    }

    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer entities are forwarded; any other player type is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            FirstStepsServerMod.getInstance().onNeoForgePlayerJoin(player);
        }
    }
}

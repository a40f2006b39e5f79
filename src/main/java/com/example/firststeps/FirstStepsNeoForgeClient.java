/*
 * Client-only entry point, loaded only on the client distribution. It registers a factory so the
 * mod list can open ModMenuIntegration.ConfigScreen, creates the client mod instance during client
 * setup, and hands each post-tick to that instance.
 */
package com.example.firststeps;

import com.example.firststeps.modmenu.ModMenuIntegration;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = FirstStepsNeoForge.MOD_ID, dist = Dist.CLIENT)
public final class FirstStepsNeoForgeClient {

    public FirstStepsNeoForgeClient(IEventBus modBus, ModContainer modContainer) {
    // The container and parent arguments come from the framework; only the parent screen is passed
    // on, so closing the config screen can return to it.
    modContainer.registerExtensionPoint(
        IConfigScreenFactory.class,
        (IConfigScreenFactory) (container, parent) -> new ModMenuIntegration.ConfigScreen(parent));
        NeoForge.EVENT_BUS.addListener(FirstStepsNeoForgeClient::onClientTick);
        modBus.addListener(FirstStepsNeoForgeClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // onClientTick calls the same method, so either path may be the first to run it.
        event.enqueueWork(FirstStepsClientMod::getOrCreateInstance);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // The tick event itself is not read; only the client instance is passed on.
        Minecraft minecraft = Minecraft.getInstance();
        FirstStepsClientMod.getOrCreateInstance().onNeoForgeTick(minecraft);
    }
}

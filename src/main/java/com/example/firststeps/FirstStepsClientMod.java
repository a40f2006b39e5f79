package com.example.firststeps;

import com.example.firststeps.network.NetworkPackets;

import net.minecraft.client.Minecraft;

public final class FirstStepsClientMod {
    private static FirstStepsClientMod instance;

    public static FirstStepsClientMod getInstance() {
        return instance;
    }

    public static FirstStepsClientMod getOrCreateInstance() {
        if (instance == null) {
            instance = new FirstStepsClientMod();
        }
        return instance;
    }

    public void handleHelloPacket(NetworkPackets.HelloPacket packet) {}

    public void handleStyleSyncPacket(NetworkPackets.StyleSyncPacket packet) {}

    public void handleStructureDataPacket(NetworkPackets.StructureDataPacket packet) {}

    public void onNeoForgeTick(Minecraft minecraft) {}

    public void resetState() {}

    public void warmObservedStructureRadiiAroundPlayer() {}
}

// Stand-in for the host (Minecraft 1.21.1): the multiplayer server the client is connected to.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}

// Stand-in for the host (NeoForge 21.1): the client setup step posted on each mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}

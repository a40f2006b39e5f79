// Stand-in for the host (NeoForge 21.1): the common setup step posted on each mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}

// Stand-in for Minecraft's SoundSource: the volume sliders (RECORDS is Jukebox/Note Blocks).
package net.minecraft.sounds;

public enum SoundSource {
    RECORDS
}

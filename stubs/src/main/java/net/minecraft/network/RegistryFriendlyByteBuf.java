// Stand-in for Minecraft's RegistryFriendlyByteBuf: a Netty ByteBuf, with the members the codecs call.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    public RegistryFriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf writeBytes(byte[] bytes) {
        return source.writeBytes(bytes);
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public ByteBuf readBytes(byte[] bytes) {
        return source.readBytes(bytes);
    }

    public ByteBuf skipBytes(int length) {
        return source.skipBytes(length);
    }
}

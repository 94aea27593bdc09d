package hk.brarevik.lobbik.auth;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Charge utile du canal « lobbik:auth » : des octets bruts, lus et écrits comme
 * texte UTF-8.
 */
public record AuthCanal(byte[] data) implements CustomPacketPayload {
    /**
     * The same payload type serves both directions: the server sends the challenge and the client
     * sends its reply on it.
     */
    public static final CustomPacketPayload.Type<AuthCanal> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lobbik", "auth"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AuthCanal> CODEC = StreamCodec.of(
            (RegistryFriendlyByteBuf buf, AuthCanal canal) -> buf.writeBytes(canal.data),
            (RegistryFriendlyByteBuf buf) -> {
                // Pas de longueur en tête : on lit ce qui reste, au plus 4096 octets, et on jette le surplus.
                byte[] b = new byte[Math.min(buf.readableBytes(), 4096)];
                buf.readBytes(b);
                // Leaves nothing unread in the buffer; anything past 4096 bytes is dropped.
                buf.skipBytes(buf.readableBytes());
                return new AuthCanal(b);
            });

    public static AuthCanal de(String texte) {
        return new AuthCanal(texte.getBytes(StandardCharsets.UTF_8));
    }

    public String texte() {
        return new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

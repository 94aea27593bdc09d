package hk.brarevik.lobbik.radio;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Payload of the lobbik:radio channel: one UTF-8 text line, fields separated by tabs.
 * The server sends {@code play \t STATION} (optionally {@code \t URL \t LABEL}) or
 * {@code stop}; the client sends {@code version \t X.Y.Z} when it joins.
 */
public record RadioCanal(byte[] data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RadioCanal> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("lobbik", "radio"));
    /**
     * No length prefix is written. The decoder takes every remaining readable byte as the payload,
     * so an empty body gives an empty array.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RadioCanal> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBytes(p.data),
            buf -> {
                var b = new byte[buf.readableBytes()];
                buf.readBytes(b);
                return new RadioCanal(b);
            });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

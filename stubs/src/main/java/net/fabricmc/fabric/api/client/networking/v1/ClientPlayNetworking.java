// Stand-in for Fabric API's ClientPlayNetworking: a payload from the server goes through the
// clientbound codec to its receiver on the client thread; one sent goes through the serverbound
// codec to the server, which prints it with its channel (tabs shown as \t).
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** Host side: the channels that the server declared, none while not connected. */
    public static volatile Set<Identifier> channels = Set.of();

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.id(), handler);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        var bytes = Unpooled.buffer();
        PayloadTypeRegistry.serverboundPlay().codec(payload.type().id()).encode(new RegistryFriendlyByteBuf(bytes), payload);
        Minecraft.screen.accept("[server] " + payload.type().id() + " "
                + bytes.toString(StandardCharsets.UTF_8).replace("\t", "\\t"));
    }

    /** Host side: a payload from the server; nothing happens on a channel that no mod receives. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier channel, byte[] data) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        var codec = PayloadTypeRegistry.clientboundPlay().codec(channel);
        if (handler == null || codec == null)
            return;
        var payload = codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data)));
        Minecraft.getInstance().execute(() -> handler.receive(payload, Minecraft::getInstance));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}

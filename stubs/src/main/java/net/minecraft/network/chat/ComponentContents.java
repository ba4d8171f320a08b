// Stand-in for Minecraft's ComponentContents: what a chat component holds beside its style and siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
}

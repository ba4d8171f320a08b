// Stand-in for FML's IExtensionPoint: the kind of thing a mod registers on its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}

/*
 * Declares an empty public final class with no fields or methods.
 */
package space.alvania.starfallhaven;

public final class AssetCatalog$$ExternalSyntheticBackport0 {}

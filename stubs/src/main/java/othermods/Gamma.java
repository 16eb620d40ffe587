// Stand-in for another mod's code (not BelvaDex, Forge or Minecraft): the owner "Gamma".
package othermods;

public final class Gamma extends OtherMod {
    public Gamma(Counts counts, long costNs) {
        super(counts, costNs);
    }
}

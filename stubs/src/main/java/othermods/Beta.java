// Stand-in for another mod's code (not BelvaDex, Forge or Minecraft): the owner "Beta".
package othermods;

public final class Beta extends OtherMod {
    public Beta(Counts counts, long costNs) {
        super(counts, costNs);
    }
}

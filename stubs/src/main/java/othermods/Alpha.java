// Stand-in for another mod's code (not BelvaDex, Forge or Minecraft): the owner "Alpha".
package othermods;

public final class Alpha extends OtherMod {
    public Alpha(Counts counts, long costNs) {
        super(counts, costNs);
    }
}

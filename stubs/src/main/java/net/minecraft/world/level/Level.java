// Stand-in for Minecraft's Level (not the real Minecraft): a dimension and its block entity tickers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.entity.TickingBlockEntity;

public abstract class Level {
    private final String dimension;
    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();

    protected Level(String dimension) {
        this.dimension = dimension;
    }

    public String dimension() {
        return dimension;
    }

    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        blockEntityTickers.add(ticker);
    }

    public void tickBlockEntities() {
        for (TickingBlockEntity ticker : blockEntityTickers) {
            ticker.tick();
        }
    }
}

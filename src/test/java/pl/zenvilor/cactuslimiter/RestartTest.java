/*
 * Starts the mod on an areas file written beforehand in ISO-8859-1, holding comment, blank and
 * malformed lines. The tests check which areas come back and that an active one works without a
 * click.
 */
package pl.zenvilor.cactuslimiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;

/** The server started again in a directory where an earlier run saved areas. */
class RestartTest {
    @BeforeAll
    static void startOnSavedAreas() throws Exception {
        Files.createDirectories(Host.AREAS.getParent());
        // Only the first two lines give areas: the fifth field set lacks the active flag, the next
        // has a non-numeric x, and the second's size of 7 is unknown.
        Files.write(Host.AREAS, List.of(
                "# saved by an earlier run, edited by Andr\u00e9 in Latin-1",
                "",
                "minecraft:overworld|0|64|0|0|0|5|true",
                "minecraft:overworld|200|64|200|12|12|7|false",
                "minecraft:overworld|1|64|1|0|0|3",
                "minecraft:overworld|x|64|0|0|0|3|true",
                "not an area"), StandardCharsets.ISO_8859_1);
        Host.loadMod();
    }

    @Test
    void savedActiveAreaLimitsWithoutAClick() {
        Host host = new Host();
        // Since 40 >> 4 = 2, this cactus is inside the saved 5x5 square but outside a 3x3 one. No
        // limiter block was placed in this level, so only the tick events can reset it.
        host.run("setblock 40 64 40 minecraft:cactus[age=9]");
        host.run("tick 10");
        assertEquals("minecraft:cactus[age=0]", host.run("getblock 40 64 40"));
    }

    @Test
    void malformedLinesAreSkippedAndAnUnknownSizeReadsAsThree() {
        Host host = new Host();
        assertEquals(2, AreaStore.allAreas(host.level).size());
        assertEquals(3, AreaStore.areaForBlock(host.level, new BlockPos(200, 64, 200)).size);
    }
}

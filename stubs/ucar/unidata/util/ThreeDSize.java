/* Stand-in for IDV's ucar.unidata.util.ThreeDSize (IDV is served by no registry): a grid size. */
package ucar.unidata.util;

public class ThreeDSize {

    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;

    public ThreeDSize(int sizeX, int sizeY) {
        this(sizeX, sizeY, 1);
    }

    public ThreeDSize(int sizeX, int sizeY, int sizeZ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
    }

    public String toString() {
        return sizeX + "x" + sizeY + ((sizeZ > 1) ? "x" + sizeZ : "");
    }
}

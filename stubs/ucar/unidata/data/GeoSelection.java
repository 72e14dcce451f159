/* Stand-in for IDV's ucar.unidata.data.GeoSelection (IDV is served by no registry): strides and a lat/lon box. */
package ucar.unidata.data;

public class GeoSelection {

    private final GeoLocationInfo boundingBox;
    private final int xStride;
    private final int yStride;

    /** A stride below 1 means none was chosen. */
    public GeoSelection(GeoLocationInfo boundingBox, int xStride, int yStride) {
        this.boundingBox = boundingBox;
        this.xStride = xStride;
        this.yStride = yStride;
    }

    public GeoLocationInfo getBoundingBox() {
        return boundingBox;
    }

    public boolean hasXStride() {
        return xStride > 0;
    }

    public boolean hasYStride() {
        return yStride > 0;
    }

    public int getXStride() {
        return xStride;
    }

    public int getYStride() {
        return yStride;
    }
}

/* Stand-in for IDV's ucar.visad.ProjectionCoordinateSystem (IDV is served by no registry):
   map x/y in km to (Latitude, Longitude) and back through a netCDF-Java projection. */
package ucar.visad;

import ucar.unidata.geoloc.ProjectionImpl;

import visad.CommonUnit;
import visad.CoordinateSystem;
import visad.RealTupleType;
import visad.Unit;
import visad.VisADException;

public class ProjectionCoordinateSystem extends CoordinateSystem {

    private final ProjectionImpl projection;

    public ProjectionCoordinateSystem(ProjectionImpl projection) throws VisADException {
        super(RealTupleType.LatitudeLongitudeTuple,
                new Unit[] { CommonUnit.meter.scale(1000), CommonUnit.meter.scale(1000) });
        this.projection = projection;
    }

    public ProjectionImpl getProjection() {
        return projection;
    }

    public double[][] toReference(double[][] xy) {
        return projection.projToLatLon(xy);
    }

    public double[][] fromReference(double[][] latlon) {
        return projection.latLonToProj(latlon);
    }
}

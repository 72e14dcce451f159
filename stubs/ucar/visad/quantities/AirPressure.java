/* Stand-in for IDV's ucar.visad.quantities.AirPressure (IDV is served by no registry): its standard atmosphere
   coordinate system, pressure in hPa to altitude in metres and back (the troposphere formula of the
   International Standard Atmosphere). */
package ucar.visad.quantities;

import visad.CoordinateSystem;
import visad.RealTupleType;
import visad.RealType;
import visad.VisADException;

public class AirPressure {

    public static class StandardAtmosphereCoordinateSystem extends CoordinateSystem {

        private static final double SURFACE_PRESSURE = 1013.25;
        private static final double SCALE_HEIGHT = 44330.8;
        private static final double EXPONENT = 0.190263;

        public StandardAtmosphereCoordinateSystem() throws VisADException {
            super(new RealTupleType(new RealType[] { RealType.Altitude }), null);
        }

        public double[][] toReference(double[][] pressures) {
            double[][] heights = new double[1][pressures[0].length];
            for (int i = 0; i < heights[0].length; i++) {
                heights[0][i] = SCALE_HEIGHT * (1.0 - Math.pow(pressures[0][i] / SURFACE_PRESSURE, EXPONENT));
            }
            return heights;
        }

        public double[][] fromReference(double[][] heights) {
            double[][] pressures = new double[1][heights[0].length];
            for (int i = 0; i < pressures[0].length; i++) {
                pressures[0][i] = SURFACE_PRESSURE * Math.pow(1.0 - heights[0][i] / SCALE_HEIGHT, 1.0 / EXPONENT);
            }
            return pressures;
        }
    }
}

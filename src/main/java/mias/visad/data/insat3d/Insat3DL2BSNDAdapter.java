/*
 * Reads one gridded parameter from a NetCDF file, which may be a plain 2-D grid or a stack of
 * pressure levels, and builds a VisAD flat field over it. A grid is treated as 3-D only when the
 * parameter's coordinates attribute names a PLEVELS variable. In that case readGP loads the level
 * values, maps the LEVEL_SEL choice to level indices, and reads either one contiguous block of
 * levels or each chosen level in turn into range_samples. The domain then repeats the shared
 * lon_lat arrays once per chosen level and ties the level axis to height through a
 * standard-atmosphere pressure coordinate system. 2-D grids go through the parent's flat-field
 * path.
 */
package mias.visad.data.insat3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.data.DataUtil;
import ucar.unidata.util.CacheManager;

import visad.CachingCoordinateSystem;
import visad.CartesianProductCoordinateSystem;
import visad.CommonUnit;
import visad.CoordinateSystem;
import visad.ErrorEstimate;
import visad.FunctionType;
import visad.GriddedSet;
import visad.IdentityCoordinateSystem;
import visad.RealTupleType;
import visad.RealType;
import visad.SetException;
import visad.Unit;
import visad.VisADException;
import visad.data.units.ParseException;

public class Insat3DL2BSNDAdapter extends Insat3DL2BAdapter {
	/**
	 * Level values chosen through the LEVEL_SEL data selection, or null for all levels; a lone -1
	 * also means all levels, and checkPressureLevelsConsecutivity sorts this array in place.
	 */
	private float[] sel_plevels;
	private String PressureLevelDataSetName;
	
	/**
	 * Every level value held in the file's level variable, in file order; getIndices
	 * binary-searches it, so it is taken to be in ascending order.
	 */
	private float[] plevels;
	/**
	 * True only when two or more levels were selected and their sorted indices run without gaps,
	 * which lets read3DVariable fetch them with a single range.
	 */
	private boolean are_pressure_levels_consecutive;
	private String levels_units_string;
	/**
	 * Indices into plevels of the selected levels, sorted ascending, or null when nothing was
	 * selected; the array {-1} stands for all levels.
	 */
	private int[] pressure_indices;
	
	public Insat3DL2BSNDAdapter(String FileName,
			String ParamName) throws IOException, 
			InvalidRangeException, VisADException, ParseException {
		this(FileName,ParamName,null);
	}

	public Insat3DL2BSNDAdapter(String FileName, String ParamName,
			HashMap dataSelection) throws IOException, InvalidRangeException,
			VisADException, ParseException {
		this(FileName,ParamName,dataSelection,null);
	}

	public Insat3DL2BSNDAdapter(String FileName, String ParamName,
								HashMap dataSelection, FunctionType functionType)
								throws IOException, InvalidRangeException,
									   VisADException, ParseException {
		super(FileName,ParamName,dataSelection,functionType);
	}

	/**
	 * PressureLevelDataSetName stays unset unless one of the space-separated coordinate names
	 * matches PLEVELS in any case, and only a match makes is2DGrid false.
	 */
	@Override
	protected void initializeCoordinates(Variable parameter) {
		super.initializeCoordinates(parameter);
	      Attribute coords_attr = parameter.findAttributeIgnoreCase("coordinates");
	      String coordinates_val = coords_attr.getStringValue();
	      String[] coordinates = coordinates_val.split(" ");
	      for (String crd: coordinates) {
	    	  if (crd.equalsIgnoreCase("PLEVELS")) {
	    		  PressureLevelDataSetName = crd;
	    	  }
	      }		
	}

	@Override
	protected void readGP(NetcdfFile ncFile) throws InvalidRangeException, IOException, ParseException {
		should_cache = CacheManager.getDoCache();
    	Variable parameter = ncFile.findVariable(getParamName());
        initializeCoordinates(parameter);
        initializeGPUnit(parameter);
        Attribute fill_value_attr = initializeFillValue(parameter);
        if (!is2DGrid()) {
           // Levels must be loaded before the consecutivity check, because getIndices searches
           // plevels, and both must come before read3DVariable, which reads by those indices.
           readPressureLevels(ncFile);
           checkPressureLevelsConsecutivity();
           read3DVariable(parameter, fill_value_attr);
        } else {
           read2DVariable(parameter, fill_value_attr);
        }
	}
	
	/**
	 * Fills range_samples with the selected levels laid out one level after another. For example,
	 * indices {4,5,6} are read as one range 4..6, while {2,5,9} are not consecutive, so each level
	 * is read alone and level 5's N values land at offset N and level 9's at 2N.
	 */
	protected void read3DVariable(Variable parameter, Attribute fill_value_attr) throws InvalidRangeException, IOException {
        final int BatchWidth = 1;
        List<Range> ranges = new ArrayList<Range>();
        int num_dims = parameter.getDimensions().size();
        ranges.add(new Range(0,0,1)); //first index of the leading dimension only
        if (are_pressure_levels_consecutive) {
        	ranges.add(new Range(pressure_indices[0],
        			pressure_indices [pressure_indices.length - 1],1));
        	range_samples = readArray(parameter,num_dims,ranges,fill_value_attr);        	
        } else {
        	if (pressure_indices == null) {
        		//read all
            	ranges.add(new Range(0,plevels.length-1,1));
            	range_samples = readArray(parameter,num_dims,ranges,fill_value_attr);        		
        	} else if (pressure_indices.length == 1) { 
        		    if (pressure_indices[0] == -1) {
        		      ranges.add(new Range(0,plevels.length-1,1));
        		    } else {
        		      ranges.add(new Range(pressure_indices[0],pressure_indices[0],1));
        		    }
        		    range_samples = readArray(parameter,num_dims,ranges,fill_value_attr);
        	} else {
        		//get pressure levels separately
            	for (int i = 0; i < pressure_indices.length; i++) {
            		ranges.clear();
            		ranges.add(new Range(0,0,1)); //first index of the leading dimension only
            		ranges.add(new Range(pressure_indices[i],pressure_indices[i],1));
            		float[][] data_samples = readArray(parameter,num_dims,ranges,fill_value_attr);
            		if (null == range_samples) {
                		// Every level of one variable has the same shape, so the first level read
                		// fixes the row length for all of them.
                		range_samples = new float[BatchWidth][pressure_indices.length * data_samples[0].length];
            		}
            		System.arraycopy(data_samples[0], 0, range_samples[0], i * data_samples[0].length, data_samples[0].length);
            	}         		
        	}

        }
	}
		
	private Unit getUnit(String uString) {
		return DataUtil.parseUnit(uString);
	}

   /**
    * A parameter counts as 2-D whenever no PLEVELS coordinate name was found.
    */
   private boolean is2DGrid() {
       return null == PressureLevelDataSetName || PressureLevelDataSetName.trim().isEmpty();
   }
   
   /**
    * Reuses the given function type's components so the new domain matches it; otherwise it makes
    * fresh types whose names carry the object count, so separate adapters do not clash. A level
    * component is added only for 3-D grids, typed with the units string read from the level
    * variable.
    */
   @Override
   protected RealType[] initializeDomainComponents() throws VisADException
   {
	   RealType line = null;
	   RealType element = null;
	   RealType level = null;

	   RealTupleType domainType = null;

       FunctionType ftype = getFunctionType();
       if (null != ftype) {
          domainType = ftype.getDomain();
          element = (RealType)domainType.getComponent(0);
          line = (RealType)domainType.getComponent(1);
       } else {
          element = RealType.getRealType("3DL2Element" + getObjectCount(),getUnit(getLatitudeUnitString()));
          line = RealType.getRealType("3DL2Line" + getObjectCount(),getUnit(getLongitudeUnitString()));
       }
       
       level = is2DGrid() ? null : 
    	   (null != ftype ? (RealType)domainType.getComponent(2) : DataUtil.makeRealType("3DL2Level" + getObjectCount(), getUnit(levels_units_string)));
       
       return (null != level) ? new RealType[] { element, line, level } :
        	   new RealType[] { element, line };
   }
   
   
   @Override
   protected RealTupleType  initializeImageDomain() throws VisADException
   {
       RealType[] domain_components = initializeDomainComponents();
    	   
       // For 3-D grids the level axis is paired with a cached standard-atmosphere
       // pressure-to-height system, so level values can be placed by altitude while the other two
       // axes pass through unchanged.
       CoordinateSystem cs =  is2DGrid() ?
          new IdentityCoordinateSystem( RealTupleType.SpatialEarth2DTuple) :
          new CartesianProductCoordinateSystem(
             new IdentityCoordinateSystem( RealTupleType.SpatialEarth2DTuple), new CachingCoordinateSystem(
            		 DataUtil.getPressureToHeightCS(
            			 "ucar.visad.quantities.AirPressure$StandardAtmosphereCoordinateSystem"
            		 ) 
             ) 
          );
       RealTupleType image_domain = new RealTupleType(domain_components, cs, null);
       return image_domain;
   }
   
   
   @Override
   protected GriddedSet  createDomainSet(RealTupleType domainTemplate) throws VisADException
   {
	   GriddedSet   domainSet = null;
	   int[]        lengths = null;
	   Unit[]       units   = null;
	   float[][]    coordData = null;
	   
	   final int sizeX = getDataDiskWidth();
	   final int sizeY = getDataDiskHeight();
	   
	   if (is2DGrid()) {
		   coordData = lon_lat;
		   lengths = new int[] {sizeX,sizeY};
		   units = new Unit[] { CommonUnit.degree, CommonUnit.degree };
	   } else {
	        // All file levels are used when there is no selection or only the -1 marker; otherwise
	        // the sorted selected values are used, which line up with the sorted indices read in
	        // read3DVariable.
	        float[] pressure_levels_used = null;
	        if (null == pressure_indices) {
	        	pressure_levels_used = new float[plevels.length];
	        	System.arraycopy(plevels, 0, pressure_levels_used, 0, plevels.length);
	        } else if ((1 == pressure_indices.length) && (-1 == pressure_indices[0])) {
	        	pressure_levels_used = new float[plevels.length];
	        	System.arraycopy(plevels, 0, pressure_levels_used, 0, plevels.length);	        	
	        } else { pressure_levels_used = sel_plevels; }
		   
	       final int sizeZ = pressure_levels_used.length;
		   coordData = new float[3][];
		   final int grid_size_2d = sizeX * sizeY;

		   // A single level keeps a 2-D grid with lengths {sizeX,sizeY}, reusing lon_lat directly
		   // and filling the third row with that one level value.
		   if (1 == sizeZ) {
			   coordData[2] = new float[grid_size_2d * sizeZ];
			   Arrays.fill(coordData[2], 0, grid_size_2d, pressure_levels_used[0]);
			   coordData[0] = lon_lat[0];
			   coordData[1] = lon_lat[1];
		   } else {
			   
				   // Each level gets its own block of the flattened arrays. For a 100 by 50 grid
				   // with 3 levels there are 15000 points, and level k fills indices k*5000
				   // through k*5000+4999 with a copy of the same lon_lat values.
				   coordData[0] = new float[grid_size_2d * sizeZ];
				   coordData[1] = new float[grid_size_2d * sizeZ];
				   coordData[2] = new float[grid_size_2d * sizeZ];

				   int idx = 0;
				   for (int k = 0; k < sizeZ; k++)
		           {
		              Arrays.fill(coordData[2], idx, idx+grid_size_2d, pressure_levels_used[k]);
		   			  System.arraycopy(lon_lat[0], 0, coordData[0], idx, grid_size_2d);
		   			  System.arraycopy(lon_lat[1], 0, coordData[1], idx, grid_size_2d);
		              idx += grid_size_2d;
		           }
				   
		   }

		   lengths = (sizeZ > 1) ? new int[] {sizeX,sizeY,sizeZ} : 
			                       new int[] {sizeX,sizeY};
		   
		   // The third unit is the level component's default unit; for newly made types that is
		   // the unit parsed from the level variable.
		   RealType  zType = (RealType)domainTemplate.getComponent(2);
		   
		   units = new Unit[] { CommonUnit.degree, CommonUnit.degree,
				   zType.getDefaultUnit() };

	   }
	   
	   try
	   {
	      domainSet = GriddedSet.create(domainTemplate, coordData, lengths, 
	                                    (CoordinateSystem)null, units, (ErrorEstimate[])null,
	                                    false, true);
	   }
	   catch (SetException se)
	   {
			// SetException is rewrapped so callers only have to handle VisADException.
			throw new VisADException(se);		
	   }
	   return domainSet;
   }
   
   @Override
   protected void  buildFlatField() throws VisADException
   {
      // 2-D grids use the parent's build. The 3-D path builds the domain type, range type and
      // domain set here, and bumps the object count after the types are named, so the next
      // object's type names differ.
      if (is2DGrid()) {
         super.buildFlatField();
         
      } else {
      RealTupleType image_domain = initializeImageDomain();
      
      RealTupleType radiance = initializeRangeRealTupleType();
 
      incrementObjectCount();
          
      GriddedSet domain_set = createDomainSet(image_domain);
      createActualFlatField(image_domain, radiance, domain_set);
      }
      
   }	
	
	@Override
	   protected void initDataSelection(HashMap dataSelection) {
	      super.initDataSelection(dataSelection);
          // A missing LEVEL_SEL entry leaves sel_plevels null, which the read and domain code
          // treat as all levels.
          sel_plevels = (float[])dataSelection.get("LEVEL_SEL");	        
	}
	

/**
 * Reads the whole level variable as floats along with its units attribute; the units string later
 * types the level axis.
 */
private void readPressureLevels(NetcdfFile ncFile) throws IOException  {
	Variable plevel_var = ncFile.findVariable(PressureLevelDataSetName);
	plevels = (float[])plevel_var.read().get1DJavaArray(float.class);
	levels_units_string = plevel_var.findAttributeIgnoreCase("units").getStringValue();
}

/**
 * Only a selection of two or more levels can be consecutive. Indices and level values are sorted
 * separately, and with ascending plevels both orders agree, so position i of each refers to the
 * same level. For example, selecting 500, 300, 400 with indices 7, 5, 6 gives 5, 6, 7, which is
 * consecutive.
 */
private void checkPressureLevelsConsecutivity() {
	//check for consecutiveness
	are_pressure_levels_consecutive = false;
	if (sel_plevels != null) {
		are_pressure_levels_consecutive = true;
		pressure_indices = getIndices(sel_plevels);
		if (sel_plevels.length > 1) {
			Arrays.sort(pressure_indices);
			// the levels are read in ascending order, so the domain takes them so too
			Arrays.sort(sel_plevels);
			for (int i = 0; (i < pressure_indices.length-1); i++)
					//assumed that plevels is already sorted in
					//ascending sorted order
					if (pressure_indices[i+1] != pressure_indices[i] + 1) {
						are_pressure_levels_consecutive = false;
						break;
					}
			}  else { are_pressure_levels_consecutive = false; }
		}
	}

/**
 * Maps each selected value to its position in plevels by binary search, which needs plevels in
 * ascending order; the lone -1 marker is passed through as index -1.
 */
private int[] getIndices(float[] sel_plevels) {
   int[] indices = new int[sel_plevels.length];
   if ((sel_plevels.length == 1) && (sel_plevels[0] == -1f)) indices[0] = -1;
   else
	for (int i = 0; (i < sel_plevels.length); i++) {
		indices[i] = Arrays.binarySearch(plevels, sel_plevels[i]);
	}//for
	return indices;
	}

}//end of class

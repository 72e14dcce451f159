/*
 * Turns one or more INSAT-3D HDF product files into a data source that offers per-band images,
 * ancillary variables and an RGB composite as data choices. The constructor keeps only files whose
 * embedded product name matches the descriptor's patterns, sorts them and calls the
 * initProductInfo hook. doMakeDataChoices then builds choices from productInfo, encoding band and
 * calibration into each choice id. On a data request, getDataInner maps each selected time to a
 * file through the positions of imageTimes and sources, parses bands and calibrations from the id
 * or an RGB combination, and asks the createAdapter hook for one field per time. It smooths each
 * field and packs them into a time sequence.
 */
package mias.unidata.data.insat3d;

import java.awt.FlowLayout;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import mias.unidata.data.insat3d.util.InsatDataUtil;
import mias.visad.data.insat3d.Insat3DL1Adapter;
import mias.visad.data.insat3d.Insat3DL1BInfo;

import ucar.ma2.InvalidRangeException;
import ucar.nc2.Dimension;
import ucar.unidata.data.DataCategory;
import ucar.unidata.data.DataChoice;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSelectionComponent;
import ucar.unidata.data.DataSourceDescriptor;
import ucar.unidata.data.DataSourceImpl;
import ucar.unidata.data.DirectDataChoice;
import ucar.unidata.data.GeoLocationInfo;
import ucar.unidata.data.GeoSelection;
import ucar.unidata.util.LogUtil;
import ucar.unidata.util.Misc;
import ucar.unidata.util.ThreeDSize;

import visad.Data;
import visad.DateTime;
import visad.FieldImpl;
import visad.FlatField;
import visad.FunctionType;
import visad.Gridded1DDoubleSet;
import visad.RealType;
import visad.UnitException;
import visad.VisADException;

public class Insat3DL1DataSource extends DataSourceImpl {

    protected static final String DAYNIGHTMP_CHOICE_ID= "IMG_TIR1_TEMP";
    
    public static final String DAYMP_CHOICE_ID = "DayMicrophysics";
    public static final String NIGHTMP_CHOICE_ID = "NightMicrophysics";
    protected static final String DAYMP_CHOICE_DESC = "Day Microphysics (VIS_REFL,SWIR_REFL,TIR1_BT)";
    protected static final String NIGHTMP_CHOICE_DESC ="Night Microphysics (TIR2_BT-TIR1_BT,TIR1_BT-MIR_BT,TIR1_BT)";
    protected static final String DAYMP_CHOICE_NAME = "Day Microphysics: VIS_REFL,SWIR_REFL,TIR1_BT";
    protected static final String NIGHTMP_CHOICE_NAME = "Night Microphysics: TIR2_BT-TIR1_BT,TIR1_BT-MIR_BT,TIR1_BT";
        
    protected static final String DATA_DESCRIPTION="INSAT3D HDF Product(s)";
    /**
     * Shared by all instances and incremented once per construction, including single-file
     * sources, so multi-file sources get names like "INSAT Image Sequence1", then "INSAT Image
     * Sequence2".
     */
    private static int counter = 1;
    /**
     * File paths, filtered and sorted by the constructor; getDataInner reads the file at the
     * position where a selected time sits in imageTimes.
     */
    protected List sources;
    /**
     * One category list per band, indexed like productInfo's channel names; each band's count and
     * calibration choices share the same list.
     */
    private List[] BandImagecategories;
    protected List RGBdatacategory;    
    /**
     * Compiled from the descriptor's comma-separated patterns on the first initInsatDataSource
     * call and reused afterwards.
     */
    private Pattern[] dataSourcePatterns;
    /**
     * Must be set by initProductInfo before doMakeDataChoices, getCalString or initDimensionsLabel
     * runs, since all three dereference it.
     */
    protected Insat3DL1BInfo productInfo;  
    /**
     * Filled lazily by initImageTimes, in source order, and never rebuilt once created.
     */
    protected List imageTimes;
    /**
     * data_description caches the HTML built by getFullDescription; dimensionLabelCaption is null
     * until initDimensionsLabel sets it.
     */
    private String data_description, DataSourceName, dimensionLabelCaption;
  
    /**
     * A single category list shared by every ancillary-variable choice.
     */
    private List AncillaryBandImagecategories;
    
    /**
     * Data choice property key holding the RGB band combination.
     */    
    protected static final String RGBCombination_key="RGBCombination";
    
    
    /**
     * Leaves sources, productInfo and the other fields null.
     */
    public Insat3DL1DataSource() {}

    public Insat3DL1DataSource(DataSourceDescriptor descriptor, String FileName, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
        // Wraps the single file name in a one-element list so that all construction goes through
        // the list constructor.
        this(descriptor, Misc.newList(FileName), properties);
    }
    
    public Insat3DL1DataSource(DataSourceDescriptor descriptor, List dataSources, Hashtable properties)
            throws VisADException, IOException, ParseException, visad.data.units.ParseException {
       
        this(descriptor,dataSources, DATA_DESCRIPTION, properties);
    }    

    /**
     * When the selection names times, those are returned in selection order; otherwise the first
     * sources.size() entries of imageTimes are returned. For example, with three sources and no
     * time selection the result is imageTimes[0..2]. imageTimes must already be filled.
     */
    protected final DateTime[] getSelectedTimes(DataChoice dataChoice, DataSelection dataparams)throws VisADException{
        List lsttimeterms=null;
        DateTime[] datetimes=null;
        int num_sources=sources.size();
        int num_times=0;
        
        lsttimeterms= getTimesFromDataSelection(dataparams,dataChoice);
        num_times=lsttimeterms.size();               
	if(num_times>0){
            datetimes=new DateTime[num_times];
            for (int i=0;i<num_times;i++)
                datetimes[i]=(DateTime)lsttimeterms.get(i);
        }
        else{
            // no selection: use the times of all sources
            datetimes=new DateTime[num_sources];
            for (int i=0;i<num_sources;i++)
                datetimes[i]=(DateTime)imageTimes.get(i);            
        }     
        return datetimes;
    }            
    
    /**
     * Removes this data source and clears the cached adapter data of its files.
     */
    public void doRemove() {
        super.doRemove();        
        int num_sources=sources.size();
        for (int i=0;i<num_sources;i++){
            String filename=sources.get(i).toString();
            Insat3DL1Adapter.clearMap(filename);     
        }
    }    
    
    
    /**
     * Builds the subsetting map handed to the adapter; a key is present only when the selection
     * supplies it, so a selection without a geo selection or bounding-box property gives an empty
     * map.
     */
    protected HashMap createDataSelectionMap(DataChoice dataChoice,DataSelection dataparams){
        HashMap hmap = new HashMap();
        Object bb_obj=dataparams.getProperty("BOUNDING_BOX");		
        GeoSelection geoSubset=dataparams.getGeoSelection();			                
        if(geoSubset!=null){                                            
            if(geoSubset.hasXStride())
		hmap.put("X_STRIDE", geoSubset.getXStride());
            if(geoSubset.hasYStride())
                hmap.put("Y_STRIDE", geoSubset.getYStride());                            
            GeoLocationInfo gl_info=geoSubset.getBoundingBox();                
            if(null!=gl_info){
                // Stores the lat/lon rectangle of the geo selection's bounding box.
                hmap.put("BOUNDING_BOX", gl_info.getLatLonRect());                    
            }                                
        }
      // an explicit bounding box property overrides the geo selection
      if(null !=bb_obj){
        // The BOUNDING_BOX property must hold a Rectangle2D.Float, or this cast throws a
        // ClassCastException; it replaces any box taken from the geo selection above.
        Rectangle2D.Float boundingbox = (Rectangle2D.Float)dataparams.getProperty("BOUNDING_BOX");   
        hmap.put("BOUNDING_BOX", boundingbox);
      } 
        return hmap;
    }    
    
    
    public Insat3DL1DataSource(DataSourceDescriptor descriptor, List newSources, String description, Hashtable properties)
        throws VisADException, IOException, ParseException, visad.data.units.ParseException {
	
        // The name is computed inline because the superclass call must come first. With two files
        // and counter at 1, the name is "INSAT Image Sequence1"; a single file uses its own path.
        super(descriptor,((newSources.size() > 1) ? ("INSAT Image Sequence" +counter) : newSources.get(0).toString()), description, properties);            
                         
        String FirstImageSourceName= newSources.get(0).toString();

        // Same expression as the superclass name, evaluated before counter is incremented so both
        // agree.
        DataSourceName = (newSources.size() > 1) ? ("INSAT Image Sequence" +counter) : FirstImageSourceName;

        // Drops files that don't match and throws a VisADException when none match, so sources is
        // never empty after construction.
        newSources=initInsatDataSource(newSources,descriptor);
        counter++;
        sources = newSources;
        try {
            // Any sorting failure is rewrapped as a VisADException carrying the original class and
            // message.
            sources = InsatDataUtil.sortSources(sources);
        } catch (Exception ex) {
            throw new VisADException(ex.getClass()+":"+ex.getMessage());
        }
        // Runs only after sources is filtered and sorted, so the hook sees the final file order.
        initProductInfo();
    
    }

    public String getImageDataSourceName() {
        return DataSourceName;
    }

    /**
     * Reads the product name stored inside each file, lower-cases it and tests it against every
     * pattern. The first file matching any pattern fixes that pattern; files before it are dropped
     * silently, and later files are kept only if they match the same pattern. For example, with
     * patterns "a.*,b.*" and files named b1, a1, b2, b1 fixes pattern "b.*", b2 is kept, and a1 is
     * dropped with a dialog.
     */
    private List initInsatDataSource(List dataSources, DataSourceDescriptor descriptor) throws VisADException {

        boolean looksOk = false;
        String allPatterns=descriptor.getPatterns();		
	StringTokenizer strtok=new StringTokenizer(allPatterns,",");
	List filePatterns=new ArrayList();	
	while(strtok.hasMoreTokens())
            filePatterns.add(strtok.nextToken());	
	
        // Compiling happens only once per instance; later calls ignore any change in the
        // descriptor's patterns.
        if(null==dataSourcePatterns){
            //create the patterns;
            int num_filePatterns=filePatterns.size();	
            dataSourcePatterns = new Pattern[num_filePatterns];			
            for(int i=0;i<num_filePatterns;i++){
                dataSourcePatterns[i]= Pattern.compile(filePatterns.get(i).toString().trim());
            }
        }
        List selectedFiles = new ArrayList();
	int first_pattern_matched_index=-1;
	int file_index=-1;
        filePatterns.clear();
	filePatterns=null;
	int num_data_sources=dataSources.size();	
        boolean allFilesSame=true;
        for(int i=0;i<num_data_sources;i++){
            String filename=dataSources.get(i).toString();
            String JobID=null;
            try {
                JobID = InsatDataUtil.readHDFProductFileName(filename);
            } catch (IOException ex) {
                throw new VisADException(ex.getClass().getName()+":"+ex.getMessage());
            }
            for(int j=0;j<dataSourcePatterns.length;j++){
                // matches() needs the whole lower-cased name to match, so upper-case letters in a
                // pattern can never match.
                if (dataSourcePatterns[j].matcher(JobID.toLowerCase()).matches()) {
                    selectedFiles.add(filename);
                    looksOk=true;
                    first_pattern_matched_index=j;
                    file_index=i;					
                    break;
                }				
            }	
            // Stops at the first matching file; the loop below handles the rest with the fixed
            // pattern.
            if(first_pattern_matched_index !=-1) break;   	    		    	
        }

	
        // the remaining files must match the same pattern as the first matching file
        if(first_pattern_matched_index !=-1){
            for(int i=(file_index+1);i<num_data_sources;i++){
                String filename=dataSources.get(i).toString();
                String JobID=null;
                try {
                    JobID = InsatDataUtil.readHDFProductFileName(filename);
                } catch (IOException ex) {
                    throw new VisADException(ex.getClass().getName()+":"+ex.getMessage());
                }                
                if(dataSourcePatterns[first_pattern_matched_index].matcher(JobID.toLowerCase()).matches()) {
                    selectedFiles.add(filename);
                    looksOk=true;				
                }
                else{
		   allFilesSame=false;
	        }
		       		    	
            }
        }		
	// Only warns the user; the mismatched files are already left out of selectedFiles.
	if(!allFilesSame){
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(),
				 "Some Files dont match first found "+dataSourcePatterns[first_pattern_matched_index]+" pattern. Those will be removed",
				 "Multiple files with different file patterns",
				 JOptionPane.ERROR_MESSAGE);										  				     
	}
	dataSources=selectedFiles;
        // looksOk is set only when at least one file was kept.
        if (!looksOk) { 
            throw new VisADException("Not an INSAT3D HDF Product(s) file");
        }
        
        return dataSources; 
    }
    
    /**
     * Can we save data to local disk
     *
     * @return true
     */
    public boolean canSaveDataToLocalDisk () {
        return true;
    }
    
    /**
     * True only when sources is non-empty and the first path exists on the local file system.
     */
    protected boolean isFileBased() {
        if (null != sources) {
            if (sources.isEmpty()) {
                return false;
            } else {
                return (new File(sources.get(0).toString())).exists();
            }
        }
	return false;
    }
    
    // subclasses load productInfo here
    protected void initProductInfo() throws IOException, visad.data.units.ParseException,VisADException {
        
		
    }   
    
    /**
     * Calls the productInfo hook again. If it throws, a dialog is shown and no choices are made.
     * For each band, a count choice with id "BAND:Count" is added, plus one choice per calibration
     * entry with id "BAND:ENTRY". Then one choice is added per ancillary variable, and finally a
     * single "RGB" choice. getSelectedBandNames and getCalString parse these ids back by splitting
     * on ':'.
     */
    public void doMakeDataChoices() {  
		
        try {
            initProductInfo(); 
	} 
	catch (VisADException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(),
			 ex.getMessage(),
			 "Exception",
			 JOptionPane.ERROR_MESSAGE);
					 return;
	}
	catch (IOException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(),
			 ex.getMessage(),
			 "Exception",
			 JOptionPane.ERROR_MESSAGE);
					 return;
	}	
	catch (visad.data.units.ParseException ex) {
            JOptionPane.showMessageDialog(LogUtil.getCurrentWindow(),
			 ex.getMessage(),
			 "Exception",
			 JOptionPane.ERROR_MESSAGE);
					 return;
	}        
	
	// These lists are parallel and indexed by band position, so each must hold at least as many
	// entries as BandNames.
	ArrayList<String> BandNames=productInfo.getChannelNames();
	LinkedHashMap BandDescriptionMap= productInfo.getBandsDescription();
	ArrayList<Insat3DL1BInfo.WavelengthBandWidth> band_wavelengths=productInfo.getBandWavelengths();	
	String[] CalInfos=productInfo.getCalInfo();
	BandImagecategories=new ArrayList[BandNames.size()];	
        String SatID=productInfo.getSatID().trim();
	// Strips hyphens from the satellite id used in the tree caption; for example "A-B" becomes
	// "AB".
	if(SatID.contains("-")){
		SatID=SatID.replace("-", "");
	}
	String ProductType=productInfo.getProductType();
	String band_descr=null;
	String cal_descr=null;	
        ArrayList<List<Dimension>> ChannelDims=productInfo.getBandDims();    	
	String dataTreeRootCaption=SatID+" "+ProductType;
        
	int num_bands=BandNames.size();
	for(int i=0;i<num_bands;i++){
            Hashtable props =
		Misc.newHashtable("prop.icon",
			    "/auxdata/ui/icons/Satellite.gif");
            List<Dimension> dims = ChannelDims.get(i);			
            // Grid size takes the lengths of the third and second dimensions, so each band needs
            // at least three dimensions.
            props.put("prop.gridsize",
		 new ThreeDSize(dims.get(2).getLength(),
			       dims.get(1).getLength()));
            // The description shown in the tree is the band description followed directly by its
            // wavelength text.
            band_descr=InsatDataUtil.findBandDescription(BandNames.get(i), BandDescriptionMap)+band_wavelengths.get(i);
		
            // parseCategories splits on ';', giving a caption-specific category followed by the
            // generic image categories.
            BandImagecategories[i]= DataCategory.parseCategories(dataTreeRootCaption+"-"+
                                                                band_descr+
                    						 ";IMAGE-BAND;IMAGE;GRID-2D;");            
            // raw count choice
            DataChoice rawdc = new DirectDataChoice(this,BandNames.get(i)+":"+"Count",
                    BandNames.get(i),"Count",
                    BandImagecategories[i],
                    props);
            addDataChoice(rawdc);
            if(null!=CalInfos){
                    for(int j=0;j<CalInfos.length;j++){
                            // A calibration entry belongs to a band when its text begins with the
                            // band name.
                            if(CalInfos[j].startsWith(BandNames.get(i))){
                                    cal_descr= InsatDataUtil.findCalDescription(CalInfos[j]);

                                    // The whole calibration entry becomes the second id token,
                                    // which getCalString hands back as the calibration string.
                                    DataChoice caldc = new DirectDataChoice(this,BandNames.get(i) + ":"+CalInfos[j],
                                                                            CalInfos[j],
                                                                            cal_descr,
                                                                            BandImagecategories[i],
                                                                            props);
                                    addDataChoice(caldc);

                            }
                    }
            }
	}
        
        
       // Ancillary dimensions are matched to variables by iteration position, so the dimension
       // list must follow the map's insertion order.
       LinkedHashMap ancillary_var_map=productInfo.getAncillaryVariables();
       ArrayList<List<Dimension>> ancillary_dims = productInfo.getAncillaryVariableDims();
       Iterator anc_var_iter =ancillary_var_map.keySet().iterator();
       int x=0;
       
       AncillaryBandImagecategories= DataCategory.parseCategories(dataTreeRootCaption+
                                                                "-AncillaryVariables"+
                                                                ";IMAGE-BAND;IMAGE;GRID-2D;");
       String var_name,var_desc;
       while(anc_var_iter.hasNext()){
           Hashtable props =
		Misc.newHashtable("prop.icon",
			    "/auxdata/ui/icons/Satellite.gif");           
            List<Dimension> dims =  ancillary_dims.get(x++);			
            props.put("prop.gridsize",
		 new ThreeDSize(dims.get(2).getLength(),
			       dims.get(1).getLength()));
            var_name =(String)anc_var_iter.next();
            var_desc =(String)ancillary_var_map.get(var_name);	
            // The id is "NAME:DESCRIPTION"; getCalString finds NAME in the ancillary map and
            // returns null, so the description is never taken as a calibration.
            DataChoice rawdc = new DirectDataChoice(this,var_name+":"+var_desc,
                                                        var_name,var_desc,
                                                        AncillaryBandImagecategories,
                                                        props);
            addDataChoice(rawdc);
       }
       
	Hashtable props =
		Misc.newHashtable("prop.icon",
			    "/auxdata/ui/icons/Satellite.gif");			    			    			 	
        // The RGB choice gets its own category and carries no band; its bands come from the
        // RGBCOMPOSITE selection property or the RGBCombination choice property.
        RGBdatacategory= DataCategory.parseCategories(dataTreeRootCaption+"-"+
                                                     ";RGBC");	
		
	DataChoice rgbdc = new DirectDataChoice(this,
            					"RGB","RGB",
            					"ColorComposite",RGBdatacategory, 
            					props);
	addDataChoice(rgbdc);		
    }
    
    
    
    
    
    /**
     * Builds the list only once. A file whose time can't be read prints a stack trace and adds no
     * entry.
     */
    private void initImageTimes() {
        if(null==imageTimes){
            imageTimes=new ArrayList();
            int num_sources=sources.size();           
            for (int i=0;i<num_sources;i++) {
                String fileName=sources.get(i).toString();
                try {
                    imageTimes.add(InsatDataUtil.getDateTimeFromFile(fileName));               
                } catch (Exception ex) {
                    ex.printStackTrace();
                }                    
            }
        }
    }
    
    /**
     * Returns the same cached list object that getAllDateTimes returns.
     */
    public List doMakeDateTimes() {
        initImageTimes();        
        return imageTimes;
    }

    
    public List getAllDateTimes(DataChoice dataChoice) {
       initImageTimes();       
       return imageTimes;
    }    
    
    public String getDataName() {
        return "All Images";
    }
    
    public void setImageSources(List s) {
	sources = s;
    }
    
    public List getImageSources() {
	return sources;
    }    
    
    /**
     * Shows the caption set by initDimensionsLabel beside the geo selection.
     */
    protected JComponent getExtraGeoSelectionComponent() {
        return new JLabel(dimensionLabelCaption);
    }

    /**
     * Striding is offered in the geo selection, map-based area selection is not, and
     * createDataSelectionMap turns the stride into X_STRIDE and Y_STRIDE.
     */
    protected boolean canDoGeoSelectionStride() {
        return true;
    }
    
    protected boolean canDoGeoSelectionMap() {
        return false;
    }   
    
    
    public boolean canDoGeoSelection() {
        return true;
    }
    
    /**
     * Looks up the label by the full choice id, for example "BAND:Count".
     */
    protected void initDimensionsLabel(DataChoice dataChoice) {
        dimensionLabelCaption = productInfo.getDimensionLabel(dataChoice.getId().toString());
    }    

    /**
     * Hook for subclasses to build the adapter that reads the chosen bands of one file; the base
     * version returns null. getDataInner passes null as functionType for the first file and the
     * first field's type for later ones.
     */
    protected Insat3DL1Adapter createAdapter(String fileName,String[] selectedBandNames,String[] CalString,HashMap hmap,FunctionType functionType)
	throws IOException, ParseException, InvalidRangeException, visad.data.units.ParseException, UnitException, VisADException {
	
	return null;
    }
    
    /**
     * Second adapter hook with the same parameters; the base version returns null.
     */
    protected Insat3DL1Adapter createGPAdapter(String fileName,String[] selectedBandNames,String[] CalString,HashMap hmap,FunctionType functionType)
	throws IOException, ParseException, InvalidRangeException, visad.data.units.ParseException, UnitException, VisADException {
	
	return null;
        
    }	
    
    /**
     * Picks bands from an RGB combination when one exists. The RGBCOMPOSITE selection property
     * wins over the RGBCombination choice property, and each entry's part before ':' is kept. For
     * example, {"VIS:Count","SWIR","TIR1:TEMP"} gives {"VIS","SWIR","TIR1"}. Without a
     * combination, the first ':' token of the choice id is used, so "TIR1:Count" gives {"TIR1"}.
     */
    protected String[] getSelectedBandNames(DataChoice dataChoice,DataSelection dataparams){
        String LeafNode=(String)dataChoice.getId();
        String[] selectedBandNames=null;                
        Object rgbcomb= dataparams.getProperty("RGBCOMPOSITE");
	Hashtable props = dataChoice.getProperties();        
        Object rgbcomb2=props.get(RGBCombination_key);                        
        String[] band_combs=null;
        if(null!=rgbcomb){
            band_combs=(String[])rgbcomb;            
        }
        else if(null!=rgbcomb2){
            band_combs=(String[])rgbcomb2;
        }

        if(band_combs!=null){
            selectedBandNames=new String[band_combs.length];
            for(int i=0;i<band_combs.length;i++){
                // entries are "band" or "band:calibration"
                if(band_combs[i].contains(":")){
                    String[] band_cal=band_combs[i].split(":");
                    selectedBandNames[i]=band_cal[0];
                }
                else{
                    selectedBandNames[i]=band_combs[i];
                }
            }
        }
        else{
            // Ids built by doMakeDataChoices always start with the band or variable name.
            StringTokenizer strtok= new StringTokenizer(LeafNode,":");
            String BandName=strtok.nextToken().toString();
            selectedBandNames= new String[]{BandName};
        }        
        
        return selectedBandNames;
    }

	
	
    /**
     * Returns calibration strings parallel to getSelectedBandNames, or null for raw counts. For
     * the combination {"VIS:Count","SWIR","TIR1:TEMP"}, the result is {null,null,"TEMP"}: "Count"
     * and entries without ':' both leave null. For a plain choice, the id must have a second ':'
     * token. "B:Count" and any ancillary variable give a null array, and "B:CAL" gives {"CAL"}.
     */
    protected String[] getCalString(DataChoice dataChoice,DataSelection dataparams){
        String LeafNode=(String)dataChoice.getId();
        String[] CalString=null;
        Object rgbcomb= dataparams.getProperty("RGBCOMPOSITE");
        Hashtable props = dataChoice.getProperties();        
        Object rgbcomb2=props.get(RGBCombination_key);                                
        String[] band_combs=null;
        if(null!=rgbcomb){
            band_combs=(String[])rgbcomb;            
        }
        else if(null!=rgbcomb2){
            band_combs=(String[])rgbcomb2;
        }

        if(band_combs!=null){
            CalString=new String[band_combs.length];
            for(int i=0;i<band_combs.length;i++){                
                if(band_combs[i].contains(":")){
                    String[] band_cal=band_combs[i].split(":");                    
                    // The text after ':' is taken as the calibration, except that "Count" maps to
                    // null, meaning raw counts.
                    CalString[i]=band_cal[1].equals("Count")?null:band_cal[1];                 
                }
            }
        }
        else{
            StringTokenizer strtok= new StringTokenizer(LeafNode,":");
            String BandName=strtok.nextToken().toString();
            CalString=new String[1];
            CalString[0]=strtok.nextToken().toString();
            if(CalString[0].equals("Count"))
                CalString=null;
            else {
                // ancillary variables carry no calibration
                LinkedHashMap anc_var_hmap=productInfo.getAncillaryVariables();                 
                // Ancillary ids are "NAME:DESCRIPTION", so a name found in the ancillary map means
                // the second token is no calibration.
                if (null !=anc_var_hmap.get(BandName) ){
                    CalString=null;
                }
            }
        }

        return CalString;
    }

    
    /**
     * getDataInner does what it says...
     *
     * @param dataChoice The choice
     * @param category The category
     * @param dataparams The data selection
     * @param requestProperties Any properties
     *
     * @return the data or null
     * @throws VisADException On badness 
     * @throws RemoteException On badness 
     */
    protected Data getDataInner(DataChoice dataChoice,DataCategory category,
				DataSelection dataparams,Hashtable requestProperties)
	throws VisADException, RemoteException ,UnitException{
		
		 String fileName=null;    
		 // Each returned time must appear in imageTimes, because the loop below finds its file by
		 // indexOf.
		 DateTime[] datetimes=getSelectedTimes(dataChoice,dataparams);
		 Data data=null;	
		 String[] selectedBandNames=getSelectedBandNames(dataChoice,dataparams);
		 String[] CalString=getCalString(dataChoice,dataparams);                 
		 HashMap hmap=createDataSelectionMap(dataChoice,dataparams);
                 
                 // The factor is stored as a string by SmootheningFactorSelection and parsed here;
                 // without the property it stays 1.
                 Object smoothening_factor_obj=dataparams.getProperty("SMOOTHENING_FACTOR");
                 int smoothening_factor=1;
                 if(null!=smoothening_factor_obj)
                     smoothening_factor=Integer.parseInt(smoothening_factor_obj.toString());
		 		 
		 Insat3DL1Adapter ha=null;
                 String JobID=null;
	       
		 // Sample k of the resulting sequence corresponds to datetimes[k].
		 Gridded1DDoubleSet set = DateTime.makeTimeSet(datetimes);
		 FunctionType imagefunctionType = null;
		 FunctionType imageseqfunctionType = null;
		 FlatField[] sampleFields = new FlatField[datetimes.length];		
		 int count=0;
		
                    int i=0;
                    // Reads one file per selected time in selection order. Any checked exception
                    // from reading aborts the whole request as a VisADException, and after the
                    // loop all collected fields are set on the sequence at once.
                    while(i<datetimes.length){
                        // Relies on imageTimes and sources sharing positions, so the time at
                        // position p belongs to the file at position p.
                        int index=imageTimes.indexOf(datetimes[i]);
                        fileName=sources.get(index).toString();
                        // Base name of the file, used only in the progress message below.
                        JobID=fileName.substring(fileName.lastIndexOf(InsatDataUtil.fileseparator)+1);
                   
                        LogUtil.message("Time: "+count+" / "+datetimes.length+" "+getDataName());
                        FlatField band_data=null;
                        try{
                            // imagefunctionType is null for the first file and holds the first
                            // field's type afterwards, so later adapters receive that type.
                            ha=createAdapter(fileName,selectedBandNames,CalString,hmap,imagefunctionType);		   				   	
                            band_data=ha.getData();
                            LogUtil.message("Smoothening "+JobID+"("+selectedBandNames[0]+")");    
                            band_data=InsatDataUtil.applySmoothening(smoothening_factor, band_data);
                            sampleFields[count] = band_data;
                            // The time-sequence type and field are created once, from the first
                            // field, so every time step is described with that type.
                            if (imagefunctionType == null) {
                                imagefunctionType = (FunctionType) (sampleFields[count].getType());
                                imageseqfunctionType = new FunctionType(RealType.Time, imagefunctionType);
                                data = new FieldImpl(imageseqfunctionType, set);
                            }                               
                            count++;
                            i++;           
                        }
                        catch(IOException ex){throw new VisADException(ex.getClass().getName()+":"+ex.getMessage());}
                        catch(ParseException ex){throw new VisADException(ex.getClass().getName()+":"+ex.getMessage());}
                        catch(InvalidRangeException ex){
                            ex.printStackTrace();					    		
                            throw new VisADException(ex.getClass().getName()+":"+ex.getMessage());    								   	   
                        }
                        catch(visad.data.units.ParseException ex){throw new VisADException(ex.getClass().getName()+":"+ex.getMessage());}
        	   
                    }
		((FieldImpl) data).setSamples(sampleFields, false);
		return data;
    }
	
	
  
    /**
     * Builds and caches an HTML summary on first call, with one table row per source. Each row
     * lists the directory, time, band descriptions, wavelengths, per-band calibrations and
     * dimension sizes. Each file is reopened as a new Insat3DL1BInfo, and the cached text is not
     * rebuilt when sources change.
     */
    public String getFullDescription() {
        if(null==data_description){
            StringBuilder buf = new StringBuilder(super.getFullDescription());
            HashMap BandDescriptionMap=null;
            initImageTimes();
            if(sources!=null){
                int num_sources=sources.size();
                Insat3DL1BInfo info;
                for(int i=0;i<num_sources;i++){
                    String FileName=sources.get(i).toString();
                    info=null;
                    try {
                        info = new Insat3DL1BInfo(FileName); 
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (visad.data.units.ParseException ex) {
                        ex.printStackTrace();
                    }catch (VisADException ex) {                        
                        ex.printStackTrace();
                    }
                    String[] calInfos = info.getCalInfo();
                    BandDescriptionMap=info.getBandsDescription();
                    // The product type and table header come from the first file only; its
                    // calibration info decides whether a calibration column exists for every row.
                    if(i==0){
                        String ProductName= info.getProductType();
                        buf.append("<br><b>Product Type: </b>").append(ProductName).append("<br>");
                        buf.append("<p>");
                        if(null!=calInfos){
                            buf.append("<table border=\"1\" width=\"100%\"><tr valign=\"bottom\"><td><b>Location</b></td><td><b>Date/Time</b></td><td><b>Bands</b></td><td><b>Wavelength</b></td><td><b>Calibration(s)</b></td><td><b>Size(Scans X Pixels) </b></td></tr>");					        		
                        }
                        else{
                            buf.append("<table border=\"1\" width=\"100%\"><tr valign=\"bottom\"><td><b>Location</b></td><td><b>Date/Time</b></td><td><b>Bands</b></td><td><b>Wavelength</b></td><td><b>Size(Scans X Pixels) </b></td></tr>");
                        }
		    }	        
		    buf.append("<td width=\"25%\">");
                    // Shows only the directory part of the path, everything before the last
                    // separator.
                    buf.append(FileName.substring(0,FileName.lastIndexOf(InsatDataUtil.fileseparator)));
                    buf.append("</td>");
                    buf.append("<td width=\"15%\">");
                    try {
                        // Times are read by position, so row i shows imageTimes entry i.
                        buf.append(imageTimes.get(i));                    
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
		    buf.append("</td>");                    		    		    		    
                    
                    //Bands
                    buf.append("<td width=\"15%\">");                    
                    ArrayList<String> BandNames=info.getChannelNames();
                    int num_bands=BandNames.size();
                    for(int j=0;j<BandNames.size();j++){
                        buf.append(InsatDataUtil.findBandDescription(BandNames.get(j), BandDescriptionMap));
                        if(j!=num_bands-1)
                            buf.append("<br>");
                    }
                    buf.append("</td>");
                    
                                    
                    //Wavelength
                    buf.append("<td width=\"15%\">");                                        
                    ArrayList WVL=info.getBandWavelengths();
                    for(int j=0;j<WVL.size();j++){
                        buf.append(WVL.get(j).toString());
                        if(j!=num_bands-1)
                            buf.append("<br>");
                    }
                    buf.append("</td>");
                    
                    //Calibration(s)		    		    		    		    
                    if(null!=calInfos){		    		    			    			    
                        buf.append("<td width=\"15%\">");                                        
                        StringBuilder sbuilder=new StringBuilder();
                        // Joins each band's calibration descriptions with commas; two matching
                        // entries give "A,B", and a band with none leaves an empty line.
                        for(int j=0;j<BandNames.size();j++){
                            for(int k=0;k<calInfos.length;k++){
                                if(calInfos[k].startsWith(BandNames.get(j))){
                                    sbuilder.append(InsatDataUtil.findCalDescription(calInfos[k])).append(",");
                                }
                            }
                            // drop the trailing comma
                            if(sbuilder.length()>0)
                                buf.append(sbuilder.substring(0, sbuilder.length()-1));
                            // Resetting per band keeps one band's calibrations out of the next
                            // line.
                            sbuilder.delete(0, sbuilder.length());
                            if(j!=num_bands-1)
                                buf.append("<br>");
                        }
                        buf.append("</td>");                                                               
		    }                    
                    
                    //size
                    buf.append("<td width=\"15%\">");                                                            
                    ArrayList bandDims = info.getBandDims();
                    // Joins all dimension lengths with "x", so lengths 1, 100 and 200 print as
                    // "1x100x200".
                    for(int j=0;j<num_bands;j++){
                        List<Dimension> dims = (List<Dimension>) bandDims.get(j);
                        int num_dims = dims.size();
                        for(int k=0;k<num_dims;k++){
                            buf.append(dims.get(k).getLength());
                            if(k!=num_dims-1)
                                buf.append("x");                            
                        }
                        if(j!=num_bands-1)
                            buf.append("<br>");
                    }
                    
                    buf.append("</td></tr>");                        
                }
                buf.append("</table>");
            }
            data_description = buf.toString();
        }
        return data_description;
    }   
    

    /**
     * Offers a selection component with a combo box of odd smoothing factors 1, 3, ... 15, eight
     * items in all; the chosen value reaches getDataInner through the data selection.
     */
    class SmootheningFactorSelection extends DataSelectionComponent{

        private JLabel lblSmoothening;
        private JComboBox cmbSmoothening;
        private JPanel displayPanel;

        SmootheningFactorSelection(DataChoice dataChoice){            
            super("Smoothening Factor Selection");
            lblSmoothening = new JLabel("Smoothening Factor");
            cmbSmoothening  = new JComboBox();
            // odd factors 1..15
            for(int i=1;i<=15;i=i+2)
                cmbSmoothening.addItem(String.valueOf(i));
            displayPanel = new JPanel(new FlowLayout());        
            displayPanel.add(lblSmoothening);
            displayPanel.add(cmbSmoothening);
        }
        protected JComponent doMakeContents() {        
            return displayPanel;
        }
    
        public void applyToDataSelection(DataSelection dataSelection)    {
            // Stores the chosen item as a string; getDataInner parses it with Integer.parseInt.
            dataSelection.putProperty("SMOOTHENING_FACTOR",cmbSmoothening.getSelectedItem().toString());
        }             
        
        /**
         * Keeps this component out of the display control's properties dialog.
         */
        public boolean getShowInControlProperties() {
            return false;
        }        
    }
            
    
    
}

/*
 * Builds a "Region" data-selection panel for an INSAT-3D file. It shows a sampled preview image,
 * lets the user drag a bounding box on it and, for RGB choices, pick three channels. The
 * constructor reads the data-choice id to decide between single-band and RGB mode and builds the
 * preview before the drawing panel and the labels that depend on it. applyToDataSelection later
 * turns the preview-space box into geolocation-grid coordinates and, in RGB mode, adds the three
 * chosen channel ids. Swing listeners keep the box caption and the RGB preview in step with user
 * edits.
 */
package mias.unidata.data.insat3d.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import mias.visad.data.insat3d.Insat3DL1BInfo;
import mias.visad.data.insat3d.InsatProductInfo;

import ucar.ma2.InvalidRangeException;
import ucar.unidata.data.DataSelection;
import ucar.unidata.data.DataSelectionComponent;
import ucar.unidata.util.GuiUtils;
import ucar.unidata.util.TwoFacedObject;

import visad.VisADException;

public class RegionSelection  extends DataSelectionComponent {


   /**
    * Drawing panel holding the bounding box in preview (sampled) pixel coordinates, built from the
    * preview's projection and size.
    */
   private InsatDataSelectionPanel display;
   /**
    * Sampled preview whose scale factor, geo-to-data ratio and actual scan/pixel counts drive
    * every coordinate conversion here.
    */
   private InsatRegionPreview image_preview;
   /**
    * Last box written by applyToDataSelection, in geolocation-grid units rather than preview
    * units.
    */
   private Rectangle2D.Float new_bb;
   private JPanel MasterPanel;
   private JLabel lblBandInfo;
   private JButton btnResetBoundingBox;
   private JLabel lblCurrentBoxSize;
   private String FileName;
   /**
    * When checked, the box is ignored and no BOUNDING_BOX property is written, so the full default
    * region is used.
    */
   private JCheckBox chkUseFull;
   private final InsatProductInfo productInfo_;
   private JComboBox greenCombo;
   private JComboBox redCombo;
   private JComboBox blueCombo;
   private String datachoice_id;
   private JPanel RGBPanel ;

       public RegionSelection(String datachoice_id, String FileName,InsatProductInfo productInfo) throws IOException, VisADException, InvalidRangeException, ParseException {
        super("Region");
        this.datachoice_id = datachoice_id;
        this.FileName = FileName;
        productInfo_ = productInfo;
        ArrayList<String> BandNames = productInfo_.getChannelNames();
        String LeafNode = datachoice_id;
        String SelectedBandName = null;
        String CalString = null;
        // Ids containing "RGB" select the three-channel mode; any other id names a single band,
        // optionally followed by ":" and a calibration name.
        if(!LeafNode.contains("RGB")) 
        {
            if(LeafNode.contains(":")) {
            	StringTokenizer strtok = new StringTokenizer(LeafNode, ":");
            	SelectedBandName = strtok.nextToken();
            	CalString = strtok.nextToken();
            }
            else SelectedBandName = LeafNode;
            
            // A "Count" calibration means raw counts, so it is cleared and the band label shows no
            // CalInfo part.
            if("Count".equals(CalString)) CalString = null;
            else {
            	if(productInfo_ instanceof Insat3DL1BInfo) { 
	            	/*
	            	 * If the selected band is an ancillary variable, no calibration
	            	 * information is applied to it
	            	 */
	            	LinkedHashMap anc_var_hmap = ((Insat3DL1BInfo) productInfo_).getAncillaryVariables();
	            	// Ancillary variables listed by the L1B product info carry no calibration, so
	            	// any calibration from the id is dropped for them.
	            	if(null != anc_var_hmap && null != SelectedBandName && null != anc_var_hmap.get(SelectedBandName)) 
	            		CalString = null;
            	}
            }
            
            ArrayList<String> SelBandNames = new ArrayList<String>();
            SelBandNames.add(SelectedBandName);
            
            createImagePreview(FileName, SelBandNames, CalString, productInfo_);
        
        }
        else {
        	// RGB mode previews with all channel names and then builds the combo panel, which
        	// needs the product info to be Insat3DL1BInfo.
        	createImagePreview(FileName, BandNames, null, productInfo_);
        	createRGBPanel();
        }
        // The preview must exist first because the drawing panel is sized and projected from it.
        display = new InsatDataSelectionPanel(image_preview.getSampledProjection(),image_preview.getWidth(),image_preview.getHeight());
        display.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// When the bounding box changes this selection gets notified.
				if(evt.getPropertyName().equals("BOUNDING_BOX_CHANGED"))
					updateCurrentBBLabelCaption();
			}
		});
        chkUseFull = new JCheckBox("Use Default");
        chkUseFull.addItemListener(new ItemListener () {

			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
		            display.setBgColor(Color.LIGHT_GRAY);
		            display.setEnabled(false);
		            display.removeMouseListener(display);
		            display.repaint();
		        } else if(e.getStateChange() == ItemEvent.DESELECTED){
		            display.setBgColor(Color.WHITE);
		            display.setEnabled(true);
		            display.addMouseListener(display);
		            display.repaint();
		       }
			}
        	
        });
        // The box starts unchecked, so this change fires the listener above and the drawing panel
        // begins grey, disabled and deaf to mouse drags.
        chkUseFull.setSelected(true);
        JScrollPane jsp = new JScrollPane();
        jsp.getViewport().setView(display);
        
        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new BoxLayout(labelsPanel, BoxLayout.Y_AXIS));
        btnResetBoundingBox = new JButton("Reset Box to Full size");
        btnResetBoundingBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                display.resetBoundingBox();
            }
        });
        
        // This first call creates lblCurrentBoxSize, which is still null here, so it must run
        // before the label is added to the panel below.
        updateCurrentBBLabelCaption();
        labelsPanel.add(GuiUtils.left(lblBandInfo));
        labelsPanel.add(GuiUtils.left(lblCurrentBoxSize));
        JPanel btnComp = GuiUtils.hbox(new Component[] {GuiUtils.left(btnResetBoundingBox), GuiUtils.right(chkUseFull)});
        labelsPanel.add(btnComp);
        if(LeafNode.contains("RGB"))
        	labelsPanel.add(RGBPanel);
        MasterPanel = new JPanel(new BorderLayout());
        
        MasterPanel.add(labelsPanel, BorderLayout.NORTH);
        MasterPanel.add(jsp, BorderLayout.CENTER);
	}
       
       public boolean getShowInControlProperties() {
           return false;
       }


    private void createImagePreview(String DataFileName,ArrayList<String> SelectedBandNames,String CalString,InsatProductInfo prodInfo) throws IOException,InvalidRangeException, VisADException {
        image_preview = new InsatRegionPreview(DataFileName,SelectedBandNames,prodInfo);
        String bandInfo = createBandInfoLabelString(SelectedBandNames, CalString);
        lblBandInfo = new JLabel(bandInfo);   
    }

    
    /**
     * With one band the label shows the name plus any calibration. Otherwise it lists the first
     * three names separated by "; " and never adds calibration.
     */
    private String createBandInfoLabelString(ArrayList<String> SelectedBandNames,String CalInfo) {
    	StringBuilder bandInfo = new StringBuilder("Band(s): ");
        if(SelectedBandNames.size() == 1) {
        	 bandInfo.append(SelectedBandNames.get(0)); 
        	 if(null != CalInfo)  {
        		 bandInfo.append(" CalInfo:").append(CalInfo);
        	 }
        }
    	
        else {
            int last_index = SelectedBandNames.size() - 1;
            // Only indices 0 to 2 are read, so the multi-band branch expects at least three names.
            // Extra names beyond the third are not shown.
            for(int i = 0 ;  i  <  3 ;  i++) {
                bandInfo.append(SelectedBandNames.get(i));
                if(i < last_index) bandInfo.append("; ");
            }
        }
        return bandInfo.toString(); 
    }
    
    
    /**
     * Converts the preview-space box to full-resolution pixels by multiplying by the preview scale
     * factor. Width and height are capped at the data size, but X and Y are not. For example, with
     * a box of x=10 and width=300 at scale 4, X is 40 and width is 1200, which is then capped to
     * 1000 if the data has 1000 pixels.
     */
    private void updateCurrentBBLabelCaption () {
        Rectangle2D.Float bb = display.getBoundingBox();
        int scale_factor = image_preview.getScaleFactor();
        int new_x = (int) (bb.getX() * scale_factor );
        int new_y = (int) (bb.getY() * scale_factor);
        int new_width = (int) (bb.getWidth() * scale_factor );
        int new_height = (int) (bb.getHeight() * scale_factor);
        
        int actual_pixels = image_preview.getActualPixels();
        int actual_scans = image_preview.getActualScans();
        
        if(new_width > actual_pixels) new_width = actual_pixels;
        if(new_height > actual_scans) new_height = actual_scans;
                
        String new_label_caption = "Current Box: Top Left X: " + new_x + ", Y: " + new_y + " Width" + new_width + ", Height:"+new_height;
       
         // The label is created lazily on the first call and only has its text replaced
         // afterwards, so later calls keep the same component that is already in the layout.
         if(null == lblCurrentBoxSize) 
            lblCurrentBoxSize = new JLabel(new_label_caption);
        else lblCurrentBoxSize.setText(new_label_caption);
        
    }


    
    
    public String getFileName() {
        return FileName;
    }
    
    /**
     * Returns the panel assembled once in the constructor; no new components are built here.
     */
    protected JComponent doMakeContents() {
        return MasterPanel;
    }

    
    /**
     * Writes the region only when "Use Default" is unchecked. In RGB mode it always writes the
     * red, green and blue channel ids, in that order.
     */
    public void applyToDataSelection(DataSelection dataSelection) {
    
        if(!chkUseFull.isSelected()) {
            Rectangle2D.Float bb = display.getBoundingBox();
            float ul_x = (float) bb.getX();
            float ul_y = (float) bb.getY();
            float box_width = (float) bb.getWidth();
            float box_height = (float) bb.getHeight();
            
            /* Scale preview coordinates back up and convert them to the geolocation grid */
            int preview_scale_factor =  image_preview.getScaleFactor();
            int GeoToDataRatio = image_preview.getGeoToDataRatio();
            
            // The float-times-int arithmetic stays in float, so fractional grid positions survive.
            // For example, a preview x of 50 with scale 4 and ratio 2 gives a grid x of 100.
            float new_ul_x = ul_x * preview_scale_factor/GeoToDataRatio;
            float new_ul_y = ul_y * preview_scale_factor/GeoToDataRatio;
            float new_box_width  = box_width * preview_scale_factor/GeoToDataRatio;
            float new_box_height  = box_height * preview_scale_factor/GeoToDataRatio;
            
            int actual_scans = image_preview.getActualScans();
            int actual_pixels = image_preview.getActualPixels();
            // Integer division truncates the grid size. With 1000 data pixels and a ratio of 2,
            // the grid has 500 columns.
            int geo_scans = actual_scans / GeoToDataRatio;
            int geo_pixels = actual_pixels / GeoToDataRatio;
            // The box is trimmed so it ends on the grid edge. For example, with x=400, width=150
            // and 500 columns, the width becomes 100. Only width and height are trimmed, not the
            // origin.
            if(new_ul_y + new_box_height > geo_scans)  new_box_height = geo_scans - new_ul_y;
            if(new_ul_x + new_box_width > geo_pixels)  new_box_width = geo_pixels - new_ul_x;
            
            
            new_bb= new Rectangle2D.Float(new_ul_x, new_ul_y, new_box_width,
                                                        new_box_height);
            dataSelection.putProperty("BOUNDING_BOX", new_bb);
        }
        if(datachoice_id.contains("RGB")) {
	        TwoFacedObject red_tfo = (TwoFacedObject) redCombo.getSelectedItem();
	        TwoFacedObject grn_tfo = (TwoFacedObject) greenCombo.getSelectedItem();
	        TwoFacedObject blu_tfo = (TwoFacedObject) blueCombo.getSelectedItem();
	        // Each id has the form BAND:Count or BAND:CALNAME, as built in createRGBPanel, so the
	        // consumer gets the calibration choice for each colour.
	        dataSelection.putProperty("RGBCOMPOSITE", new String[] {red_tfo.getId().toString(),grn_tfo.getId().toString(),blu_tfo.getId().toString()});
        }
    }

    /**
     * Builds one shared entry list for the three colour combos: first a Count entry for every
     * band, then an entry for each calibration name that starts with that band's name.
     */
    private void createRGBPanel() {
        Insat3DL1BInfo l1bInfo = (Insat3DL1BInfo) productInfo_;
        ArrayList<String> BandNames = l1bInfo.getChannelNames();
        HashMap BandDescriptionMap = l1bInfo.getBandsDescription();
        ArrayList<Insat3DL1BInfo.WavelengthBandWidth> band_wavelengths = l1bInfo.getBandWavelengths();
        String band_descr = null, cal_descr = null;
        String[] CalInfos = l1bInfo.getCalInfo();
        TwoFacedObject[] tfo = null;
	    int num_bands = BandNames.size(), num_channels;
	    // The array gets one slot per band plus one per calibration name. The count entries take
	    // the first num_bands slots and the calibrated entries follow in band order.
	    if(null == CalInfos) num_channels = num_bands;
	    else num_channels = num_bands + CalInfos.length;
	    /* Create tfo[] for the RGB combo panel:
	     *    Displayed name = band description + wavelength + " Count"
	     *    Id             = BANDNAME:Count
	     *  or, for calibrated entries,
	     *    Displayed name = band description + wavelength + calibration description
	     *    Id             = BANDNAME:CALNAME
	     */
	    tfo = new TwoFacedObject[num_channels];
	     int count = 0;
	    /* Insert count information for the bands first */
	    for(int i = 0 ; i < num_bands ; i++) {
	    	// The band description and wavelength are looked up by the same index i, so
	    	// getChannelNames and getBandWavelengths are expected to list bands in the same order.
	    	band_descr = InsatDataUtil.findBandDescription(BandNames.get(i), BandDescriptionMap) + " " + band_wavelengths.get(i); 
	    	tfo[count++] = new TwoFacedObject(band_descr + " " + "Count" , BandNames.get(i) + ":" + "Count");
	    }
	    /* Then add calibrated entries, if any */
	    if(null != CalInfos) {
		    for(int i = 0 ; i < num_bands ; i++) {
		    	band_descr = InsatDataUtil.findBandDescription(BandNames.get(i), BandDescriptionMap) + " " + band_wavelengths.get(i);
		    	for(int j = 0 ;  j  < CalInfos.length ; j++) {
		    		// A calibration name is matched to a band by prefix. For example, a name
		    		// "B1_X" joins band "B1" and gets the id "B1:B1_X".
		    		if(CalInfos[j].startsWith(BandNames.get(i))) {
			    		cal_descr = InsatDataUtil.findCalDescription(CalInfos[j]);
			    		tfo[count++] = new TwoFacedObject(band_descr + " " + cal_descr, BandNames.get(i) + ":" + CalInfos[j]);
		    		}
		    	}
		    }
	    }
        redCombo = new JComboBox(tfo);
        redCombo.setBackground(Color.RED);
        redCombo.setForeground(Color.WHITE);
        // Defaults are entries 0, 1 and 2, which are the Count entries of the first three bands
        // when at least three bands exist.
        redCombo.setSelectedIndex(0);
        greenCombo = new JComboBox(tfo);
        greenCombo.setBackground(new Color(0, 128, 128));
        greenCombo.setForeground(Color.YELLOW);
        greenCombo.setSelectedIndex(1);
        blueCombo = new JComboBox(tfo);
        blueCombo.setBackground(Color.BLUE);
        blueCombo.setForeground(Color.YELLOW);
        blueCombo.setSelectedIndex(2);
        List comps = new ArrayList();
        comps.add(redCombo);
        comps.add(greenCombo);
        comps.add(blueCombo);
        RGBPanel = GuiUtils.leftVbox(comps);
        // Refresh the preview whenever a channel selection changes
        redCombo.addItemListener(new ItemListener() {
			// The listeners are added after the default indices are set, so setting those defaults
			// does not rebuild the preview. Failures here are only printed, and the old preview
			// and labels stay as they were.
			public void itemStateChanged(ItemEvent e) {
				try {
					createRGBPreview();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (InvalidRangeException ex) {
					ex.printStackTrace();
				} catch (VisADException ex) {
					ex.printStackTrace();
				}
			}
		});
        
        greenCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					createRGBPreview();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (InvalidRangeException ex) {
					ex.printStackTrace();
				} catch (VisADException ex) {
					ex.printStackTrace();
				}
			}
		});
        blueCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				try {
					createRGBPreview();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (InvalidRangeException ex) {
					ex.printStackTrace();
				} catch (VisADException ex) {
					ex.printStackTrace();
				}
			}
		});
  
    }

    
    /**
     * The preview is rebuilt from band names only, because the text after ":" is discarded, so
     * calibration choices affect the data selection but not the preview image.
     */
    private void createRGBPreview() throws IOException,InvalidRangeException, VisADException {
        TwoFacedObject tfo = (TwoFacedObject) redCombo.getSelectedItem();
        String id = (String) tfo.getId();
        String  redBand =  id.split(":")[0];
        tfo = (TwoFacedObject) greenCombo.getSelectedItem();
        id = (String) tfo.getId();
        String greenBand =  id.split(":")[0];
        tfo = (TwoFacedObject) blueCombo.getSelectedItem();
        id = (String) tfo.getId();
        String blueBand =  id.split(":")[0];
        
        ArrayList<String> BandNames = new ArrayList<String>();
        BandNames.add(redBand);
        BandNames.add(greenBand);
        BandNames.add(blueBand);
        image_preview.update(FileName, BandNames);
        String bandInfo = createBandInfoLabelString(BandNames, null);
        lblBandInfo.setText(bandInfo);
        // The caption is recomputed against the updated preview's scale factor and size so the
        // shown full-resolution box matches the new image.
        updateCurrentBBLabelCaption ();
        
    }
    
}

package com.calviria.sociomall.ui.activity.util;

/**
 * Screen size thresholds and section heights. Names ending in IN_PX are pixels, and the rest are
 * dp.
 */
public class LayoutSettings {
	//dpi
	public static final int LOW_RES = 350;
	public static final int MEDIUM_RES = 500;
	public static final int HIGH_RES = 900;
	public static final int TABLET_RES = 1200;
	
    //Static size for the gallery and grid section layout of the activity based in dp. VERTICAL
	public static final int GRID_SECTION_HEIGHT_LDPI_VERTICAL = 150;
	
	//Static size for the gallery and grid section layout of the activity based in dp. HORIZONTAL
    public static final int GALLERY_SECTION_HEIGHT_LDPI = 160;
    public static final int GRID_SECTION_HEIGHT_LDPI = 190;
	
    //Static size for the gallery and grid section layout of the activity based in dp. INITIALIZATION
	public static final int GALLERY_SECTION_HEIGHT = 110;
    public static final int GRID_SECTION_HEIGHT = 280;
    public static final int CATEGORIES_ARROW_POPUP_HEIGHT = 25;
	
    //Static size for the gallery and grid section layout of the activity based in px.
    public static int GRID_SECTION_HEIGHT_IN_PX = 330;
    public static int GALLERY_SECTION_HEIGHT_IN_PX = 285;
    public static int GRID_SECTION_HEIGHT_IN_PX_LDPI = 285;
    public static int GALLERY_SECTION_HEIGHT_IN_PX_LDPI = 240;
    
}

/*
 * Gathers the attribute-id tables used by this app's custom views and drawables, one int array per
 * component plus named indexes into that array. Each index constant is a position in the array
 * with the same prefix; for example, CircularProgressBar_textSize is 4, and CircularProgressBar[4]
 * is 2130771980. In every group the index constants cover each position from 0 to length minus 1
 * exactly once. Within each array the ids run in ascending order.
 */
package cn.brivovia.gamemanagerhd;

/**
 * Holds no state or methods; it is only a namespace for the nested table class.
 */
public final class StyleableIds {
	
	/**
	 * Each array below is paired with the index constants that follow it, and the two must change
	 * together. If an id is added to or removed from an array, the indexes of every later entry
	 * shift and must be renumbered.
	 */
	public static final class Styleable {
		
		/**
		 * Four ids, addressed by the four ProgressIndicator_ indexes below.
		 */
		public static final int[] ProgressIndicator = {
			2130771968, 2130771969, 2130771970, 2130771971,
		};
		
		/**
		 * The indexes are declared out of numeric order, so check the value rather than the line
		 * position. Here redrawDelay is slot 0 and drawableNormal is slot 1.
		 */
		public static final int ProgressIndicator_drawableHighlight = 2;
		public static final int ProgressIndicator_displayIconCount = 3;
		public static final int ProgressIndicator_redrawDelay = 0;
		public static final int ProgressIndicator_drawableNormal = 1;
		
		/**
		 * Slot 0 holds the same id as slot 0 of ProgressIndicator, and both groups name that slot
		 * redrawDelay. The other three ids come after ProgressIndicator's last id.
		 */
		public static final int[] SpinningWheel = {
			2130771968, 2130771972, 2130771973, 2130771974,
		};
		
		public static final int SpinningWheel_iconDrawable = 1;
		public static final int SpinningWheel_rotateDirection = 3;
		public static final int SpinningWheel_rotateDegree = 2;
		public static final int SpinningWheel_redrawDelay = 0;
		
		/**
		 * A one-element table, so its only valid index is 0.
		 */
		public static final int[] SlideShowPageIndicator = {
			2130771975,
		};
		
		public static final int SlideShowPageIndicator_dot_drawable = 0;
		
		/**
		 * Six ids that are consecutive and ascending, with index constants declared in array order
		 * from 0 to 5.
		 */
		public static final int[] CircularProgressBar = {
			2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981,
		};
		
		public static final int CircularProgressBar_circleStrokeWidth = 0;
		public static final int CircularProgressBar_circleBgColor = 1;
		public static final int CircularProgressBar_circleProgressColor = 2;
		public static final int CircularProgressBar_textColor = 3;
		public static final int CircularProgressBar_textSize = 4;
		public static final int CircularProgressBar_textStyle = 5;
		
		/**
		 * The Panel ids are numerically higher than the SlidingMenu ids even though Panel is
		 * declared first. The order of the groups in this class therefore says nothing about id
		 * order.
		 */
		public static final int[] Panel = {
			2130771997, 2130771998, 2130771999, 2130772000,
			2130772001, 2130772002, 2130772003, 2130772004,
		};
		
		/**
		 * Eight indexes 0 to 7 spread across the declarations below. For example,
		 * Panel_animationDuration is slot 0 and Panel_closedHandle is slot 7.
		 */
		public static final int Panel_handle = 2;
		public static final int Panel_linearFlying = 4;
		public static final int Panel_animationDuration = 0;
		public static final int Panel_weight = 5;
		public static final int Panel_content = 3;
		public static final int Panel_openedHandle = 6;
		public static final int Panel_position = 1;
		public static final int Panel_closedHandle = 7;
		
		/**
		 * Seven ids, each with a roundRect_ prefixed index from 0 to 6.
		 */
		public static final int[] RoundRectImageView = {
			2130772005, 2130772006, 2130772007, 2130772008,
			2130772009, 2130772010, 2130772011,
		};
		
		/**
		 * The shadow indexes (X=2, Y=3, radius=1, color=4) are not contiguous in declaration
		 * order.
		 */
		public static final int RoundRectImageView_roundRect_shadowX = 2;
		public static final int RoundRectImageView_roundRect_shadowY = 3;
		public static final int RoundRectImageView_roundRect_shadowRadius = 1;
		public static final int RoundRectImageView_roundRect_maskColor = 5;
		public static final int RoundRectImageView_roundRect_shadowColor = 4;
		public static final int RoundRectImageView_roundRect_cornerRadius = 0;
		public static final int RoundRectImageView_roundRect_showMaskColor = 6;
		
		/**
		 * Seven ids, indexed 0 to 6 by the CoverFlowView_ constants.
		 */
		public static final int[] CoverFlowView = {
			2130772012, 2130772013, 2130772014, 2130772015,
			2130772016, 2130772017, 2130772018,
		};
		
		public static final int CoverFlowView_scaleDownGravity = 4;
		public static final int CoverFlowView_actionDistance = 5;
		public static final int CoverFlowView_unselectedSaturation = 1;
		public static final int CoverFlowView_horizontalOffsetRadio = 6;
		public static final int CoverFlowView_maxRotation = 3;
		public static final int CoverFlowView_unselectedScale = 2;
		public static final int CoverFlowView_unselectedAlpha = 0;
		
		/**
		 * Seven ids, indexed by the eco_ prefixed constants.
		 */
		public static final int[] EcoGallery = {
			2130772019, 2130772020, 2130772021, 2130772022,
			2130772023, 2130772024, 2130772025,
		};
		
		public static final int EcoGallery_eco_beginOffset = 6;
		public static final int EcoGallery_eco_supportFling = 4;
		public static final int EcoGallery_eco_animationDuration = 1;
		public static final int EcoGallery_eco_unselectedAlpha = 2;
		public static final int EcoGallery_eco_lockedPointOffset = 5;
		public static final int EcoGallery_eco_gravity = 0;
		public static final int EcoGallery_eco_spacing = 3;
		
		/**
		 * A single-slot table whose only attribute name also uses the eco_ prefix.
		 */
		public static final int[] CustomAbsSpinner = {
			2130772027,
		};
		
		public static final int CustomAbsSpinner_eco_entries = 0;
		
		/**
		 * Three ids. GifView_paused is slot 1 and GifView_repeat is slot 2, which is the reverse
		 * of their declaration order.
		 */
		public static final int[] GifView = {
			2130772029, 2130772030, 2130772031,
		};
		
		public static final int GifView_gif = 0;
		public static final int GifView_repeat = 2;
		public static final int GifView_paused = 1;
		
		/**
		 * A one-slot table separate from GifView, with its id directly after GifView's last one.
		 */
		public static final int[] GifViewTheme = {
			2130772032,
		};
		
		public static final int GifViewTheme_gifViewStyle = 0;
		
		/**
		 * Three ids. StaggeredGridView_drawSelectorOnTop is slot 0 and
		 * StaggeredGridView_itemMargin is slot 2.
		 */
		public static final int[] StaggeredGridView = {
			2130772033, 2130772034, 2130772035,
		};
		
		public static final int StaggeredGridView_itemMargin = 2;
		public static final int StaggeredGridView_numColumns = 1;
		public static final int StaggeredGridView_drawSelectorOnTop = 0;
		
		/**
		 * Five ids. The checked flag is slot 0 and the off-state drawable is the last slot, 4.
		 */
		public static final int[] LabeledImageButton = {
			2130772036, 2130772037, 2130772038, 2130772039,
			2130772040,
		};
		
		public static final int LabeledImageButton_labeled_drawable = 3;
		public static final int LabeledImageButton_labeled_text_off = 2;
		public static final int LabeledImageButton_labeled_text = 1;
		public static final int LabeledImageButton_labeled_drawable_off = 4;
		public static final int LabeledImageButton_labeled_checked = 0;
		
		/**
		 * Seven ids. TextIndicator_indicator_textArray is slot 0 and
		 * TextIndicator_indicator_selectedIndex is the last slot, 6.
		 */
		public static final int[] TextIndicator = {
			2130772041, 2130772042, 2130772043, 2130772044,
			2130772045, 2130772046, 2130772047,
		};
		
		public static final int TextIndicator_indicator_textSize_selected = 4;
		public static final int TextIndicator_indicator_textColor_selected = 2;
		public static final int TextIndicator_indicator_textColor_unselected = 1;
		public static final int TextIndicator_indicator_selectedIndex = 6;
		public static final int TextIndicator_indicator_textArray = 0;
		public static final int TextIndicator_indicator_textSize_unselected = 3;
		public static final int TextIndicator_indicator_itemMargin = 5;
		
		/**
		 * Six ids. The width and height values take slots 0 and 1, the modes take 2 and 3, and the
		 * minimums take 4 and 5.
		 */
		public static final int[] BoundedView = {
			2130772048, 2130772049, 2130772050, 2130772051,
			2130772052, 2130772053,
		};
		
		public static final int BoundedView_bounded_minWidth = 4;
		public static final int BoundedView_bounded_width = 0;
		public static final int BoundedView_bounded_height = 1;
		public static final int BoundedView_bounded_height_mode = 3;
		public static final int BoundedView_bounded_width_mode = 2;
		public static final int BoundedView_bounded_minHeight = 5;
		
		/**
		 * The RotatableView ids are numerically above the AdapterView ids, although AdapterView is
		 * declared after this group.
		 */
		public static final int[] RotatableView = {
			2130772058, 2130772059, 2130772060, 2130772061,
			2130772062, 2130772063, 2130772064,
		};
		
		public static final int RotatableView_rotatable_requestItemCount = 4;
		public static final int RotatableView_rotatable_rowHeight = 2;
		public static final int RotatableView_rotatable_height = 6;
		public static final int RotatableView_rotatable_numRows = 1;
		public static final int RotatableView_rotatable_width = 5;
		public static final int RotatableView_rotatable_numColumns = 0;
		public static final int RotatableView_rotatable_columnWidth = 3;
		
		/**
		 * Four padding ids in left, right, top, bottom order, at slots 0 to 3.
		 */
		public static final int[] AdapterView = {
			2130772054, 2130772055, 2130772056, 2130772057,
		};
		
		public static final int AdapterView_offset_paddingRight = 1;
		public static final int AdapterView_offset_paddingBottom = 3;
		public static final int AdapterView_offset_paddingTop = 2;
		public static final int AdapterView_offset_paddingLeft = 0;
		
		/**
		 * The largest table after SlidingMenu, with eleven ids and indexes 0 to 10. For example,
		 * SimpleGridLayout_grid_retainSize is slot 10.
		 */
		public static final int[] SimpleGridLayout = {
			2130772065, 2130772066, 2130772067, 2130772068,
			2130772069, 2130772070, 2130772071, 2130772072,
			2130772073, 2130772074, 2130772075,
		};
		
		public static final int SimpleGridLayout_grid_rowSpace = 9;
		public static final int SimpleGridLayout_grid_retainSize = 10;
		public static final int SimpleGridLayout_grid_columnSpace = 8;
		public static final int SimpleGridLayout_grid_item_marginLeft = 2;
		public static final int SimpleGridLayout_grid_item_height = 7;
		public static final int SimpleGridLayout_grid_item_marginBottom = 5;
		public static final int SimpleGridLayout_grid_item_marginRight = 4;
		public static final int SimpleGridLayout_grid_item_marginTop = 3;
		public static final int SimpleGridLayout_grid_numColumns = 0;
		public static final int SimpleGridLayout_grid_numRows = 1;
		public static final int SimpleGridLayout_grid_item_width = 6;
		
		/**
		 * Six ids. AnimatedRotateDrawable_visible is slot 0 and AnimatedRotateDrawable_drawable is
		 * slot 5.
		 */
		public static final int[] AnimatedRotateDrawable = {
			2130772076, 2130772077, 2130772078, 2130772079,
			2130772080, 2130772081,
		};
		
		public static final int AnimatedRotateDrawable_frameDuration = 1;
		public static final int AnimatedRotateDrawable_pivotY = 4;
		public static final int AnimatedRotateDrawable_visible = 0;
		public static final int AnimatedRotateDrawable_pivotX = 3;
		public static final int AnimatedRotateDrawable_drawable = 5;
		public static final int AnimatedRotateDrawable_framesCount = 2;
		
		/**
		 * Five ids. The aspect ratio X and Y values sit at slots 2 and 3.
		 */
		public static final int[] CropImageView = {
			2130772082, 2130772083, 2130772084, 2130772085,
			2130772086,
		};
		
		public static final int CropImageView_fixAspectRatio = 1;
		public static final int CropImageView_imageResource = 4;
		public static final int CropImageView_guidelines = 0;
		public static final int CropImageView_aspectRatioX = 2;
		public static final int CropImageView_aspectRatioY = 3;
		
		/**
		 * Fourteen ids, the largest table, with indexes 0 to 13. SlidingMenu_mode is slot 0 and
		 * SlidingMenu_selectorDrawable is slot 13.
		 */
		public static final int[] SlidingMenu = {
			2130771983, 2130771984, 2130771985, 2130771986,
			2130771987, 2130771988, 2130771989, 2130771990,
			2130771991, 2130771992, 2130771993, 2130771994,
			2130771995, 2130771996,
		};
		
		public static final int SlidingMenu_viewBehind = 2;
		public static final int SlidingMenu_behindScrollScale = 5;
		public static final int SlidingMenu_behindWidth = 4;
		public static final int SlidingMenu_touchModeAbove = 6;
		public static final int SlidingMenu_selectorEnabled = 12;
		public static final int SlidingMenu_behindOffset = 3;
		public static final int SlidingMenu_fadeEnabled = 10;
		public static final int SlidingMenu_fadeDegree = 11;
		public static final int SlidingMenu_shadowDrawable = 8;
		public static final int SlidingMenu_viewAbove = 1;
		public static final int SlidingMenu_selectorDrawable = 13;
		public static final int SlidingMenu_shadowWidth = 9;
		public static final int SlidingMenu_mode = 0;
		public static final int SlidingMenu_touchModeBehind = 7;
		
		/**
		 * A single id, numerically just before SlidingMenu's first id.
		 */
		public static final int[] TextProcessBar = {
			2130771982,
		};
		
		public static final int TextProcessBar_bdColor = 0;
	}
}

package com.selnotia.spreadsheet;

import com.selnotia.drawing.ShapeGroup;
import com.selnotia.opc.Relationships;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

/**
 * A form control placed on a sheet, such as a check box, a list or drop-down box, a spinner or a
 * scroll bar. The control type tells which; its settings hold the state and the links of the
 * control to cells, and the VML it was read from is kept for writing it back.
 */
public class CheckBoxObject extends Format {

	/**
	 * The kind of control: 11 a check box, 18 a list box, 20 a drop-down box.
	 */
	public short controlType;

	/**
	 * The kind of drawing object the control was read as.
	 */
	public int objectKind;


	public boolean visible;

	/**
	 * VML of the shape type that replaces the generated one.
	 */
	public String shapeXmlOverride;

	/**
	 * The control properties part the control was read from.
	 */
	public String vmlSource;

	/**
	 * The text box of the control, or null.
	 */
	public Object textBox;

	/**
	 * Relationships of the control's own parts, added to those of the drawing that holds it.
	 */
	public Relationships extraRels;

	/**
	 * Relationships of the drawing the control was read from.
	 */
	public Relationships linkRelationships;

	/**
	 * The drawing that holds the control.
	 */
	public ShapeGroup parentList;

	private final ControlSettings settings = new ControlSettings(this);

	private String fmlaLink;

	private String fmlaRange;

	public CheckBoxObject(SheetImpl sheet, ControlAnchor anchor) {
		this.sheet = sheet.getOwner();
		setAnchor(anchor);
	}

	public CheckBoxObject(SheetImpl sheet, int shapeId) {
		this.sheet = sheet.getOwner();
		setShapeId(shapeId);
	}

	/**
	 * A control of the type in the drawing, checked when checked is true.
	 */
	public CheckBoxObject(SheetImpl sheet, ShapeGroup drawing, ControlAnchor anchor, short controlType, boolean checked) {
		this(sheet, anchor);
		this.parentList = drawing;
		this.controlType = controlType;
		settings.setBoolValue((byte) (checked ? 1 : 0));
	}

	@Override
	protected Mutable cloneFor(CopyInfo copyInfo) {
		return new CheckBoxObject(getSheet(), getShapeId());
	}

	@Override
	protected void copyFrom(Const source, CopyInfo copyInfo) {
		super.copyFrom(source, copyInfo);
		CheckBoxObject other = (CheckBoxObject) source;
		enabled = other.enabled;
		controlType = other.controlType;
		objectKind = other.objectKind;
		visible = other.visible;
		shapeXmlOverride = other.shapeXmlOverride;
		vmlSource = other.vmlSource;
		textBox = other.textBox;
		extraRels = other.extraRels;
		linkRelationships = other.linkRelationships;
		parentList = other.parentList;
		settings.copy(other.settings, copyInfo);
		fmlaLink = other.fmlaLink;
		fmlaRange = other.fmlaRange;
	}

	/**
	 * Gets a new control ready: it is shown and enabled, with a text part for its caption.
	 */
	public void initialize() {
		visible = true;
		enabled = true;
		createShapeText();
		initShape();
	}

	/**
	 * The state and links of the control.
	 */
	public ChartSeries getSettings() {
		return settings;
	}

	@Override
	public int getDrawObjectCount() {
		return settings.getFormulaCount();
	}

	@Override
	public DrawObject getDrawObject(int index) {
		return settings.getFormulaAt(index);
	}

	@Override
	public DrawObjectMapper getMapper(int index) {
		return settings.getDataAt(index);
	}

	/**
	 * The formula of the cell the control's value is linked to.
	 */
	public String getFmlaLink() {
		return fmlaLink;
	}

	/**
	 * Links the value of the control to the cell of the formula; the settings read and write the
	 * value there.
	 */
	public void setFmlaLink(String fmlaLink) {
		this.fmlaLink = fmlaLink;
		try {
			settings.setSecondaryFormula(parseFormula(fmlaLink), false);
		} catch (XlsException e) {
			// a link that is not a formula keeps only its text
			try {
				settings.setSecondaryFormula(null, false);
			} catch (XlsException none) {
			}
		}
	}

	/**
	 * The formula of the range a list or drop-down box takes its entries from.
	 */
	public String getFmlaRange() {
		return fmlaRange;
	}

	/**
	 * Takes the entries of a list or drop-down box from the cells of the formula.
	 */
	public void setFmlaRange(String fmlaRange) {
		this.fmlaRange = fmlaRange;
		try {
			settings.setPrimaryFormula(parseFormula(fmlaRange), true);
		} catch (XlsException e) {
			// a range that is not a formula keeps only its text
			try {
				settings.setPrimaryFormula(null, true);
			} catch (XlsException none) {
			}
		}
	}

	/**
	 * The formula text parsed on the sheet of the control, under the engine context; null for no
	 * text.
	 */
	private DrawObject parseFormula(String text) throws XlsException {
		SheetImpl owner = getSheet();
		owner.workbook.getContext().lock();
		try {
			return owner.workbook.calcEngine().compileText(text, owner.workbook, owner, 0, 0, 1085440, null,
					owner.workbook.getContext().configFor(536870912));
		} finally {
			owner.workbook.getContext().unlock();
		}
	}

	/**
	 * The settings of a control: its value and the cells it is linked to.
	 */
	public static class ControlSettings extends ChartSeries {

		private int style;

		private ObjectRecordBase entryOwner;

		private boolean attached;

		private int flags;

		ControlSettings(Format owner) {
			super(owner);
		}

		/**
		 * The index of the selected entry, read from the linked cell when there is one.
		 */
		public int getSelectedIndex() {
			return resolveSelected();
		}

		/**
		 * Selects the entry and writes it to the linked cell; fromList keeps it within the
		 * entries.
		 */
		public void setSelectedIndex(int index, boolean fromList) {
			setSelected(index, fromList);
		}

		/**
		 * The style of the list the control drops down; 2 for the drop-downs that filters and pivot
		 * fields put on their cells.
		 */
		public int getStyle() {
			return style;
		}

		public void setStyle(int style) {
			this.style = style;
		}

		/**
		 * The object that supplies the entries of the list in place of a formula, such as the
		 * drop-down of an auto-filter column; null for a control of its own.
		 */
		public ObjectRecordBase getEntryOwner() {
			return entryOwner;
		}

		public void setOwner(ObjectRecordBase entryOwner) {
			this.entryOwner = entryOwner;
		}

		/**
		 * Whether the control is bound to the object that placed it on the sheet.
		 */
		public boolean isAttached() {
			return attached;
		}

		public void setAttached(boolean attached) {
			this.attached = attached;
		}

		/**
		 * Whether the flag bits are set; bit 1 marks a drop-down whose filter hides rows.
		 */
		public boolean isFlagSet(int flag) {
			return (flags & flag) == flag;
		}

		public void setFlag(int flag, boolean set) {
			flags = set ? flags | flag : flags & ~flag;
		}
	}
}

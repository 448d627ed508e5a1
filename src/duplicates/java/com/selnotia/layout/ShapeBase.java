/*
 * Abstract shape that leaves size limits, border, font, value format, sheet model and text
 * transform to subclasses, and itself keeps an active flag plus an optional own field list (the
 * cache). While the cache is null, resolveCache and getCurrentCache fall back to the sheet model.
 * refreshCache builds the cache from the sheet model's factory, applies a format, and drops it
 * again when it ends up equal to the sheet model. Inactive shapes hold no cache after a refresh.
 */
package com.selnotia.layout;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

public abstract class ShapeBase extends com.selnotia.util.BaseObject {
	/**
	 * Null means the shape uses the sheet model's field list; the apply, update, validate and
	 * commit steps do nothing while it is null.
	 */
	private ShapeFieldList cache;
	public boolean active;

	ShapeBase() {

	}

	/**
	 * Copy constructor used by subclasses.
	 */
	public ShapeBase(ShapeBase source, com.selnotia.util.CopyInfo loc) {
		super(source, loc);
	}

	/* +override */
	public Mutable newInstance(com.selnotia.util.CopyInfo loc) {
		throw new UnsupportedOperationException();
	}

	/* +override */
	public void copy(Const temp, com.selnotia.util.CopyInfo loc) {
		ShapeBase source = (ShapeBase) temp;
		// The cache goes through ShapeUtil.copyConst with the same CopyInfo, and the active flag
		// is copied before the BaseObject state.
		cache = (ShapeFieldList) ShapeUtil.copyConst(
				(Const) source.cache, loc);
		active = source.active;
		super.copy(temp, loc);
	}

	public abstract int getMinWidth();

	public abstract int getMinHeight();

	public abstract int getMaxWidth();

	public abstract int getMaxHeight();

	public abstract CellBorder getBorder();

	public abstract SharedBase getSheetModel();

	public abstract NoValueException getValueFormat();

	public abstract boolean isResizable();

	public abstract AbstractPoolBase getFont();

	public abstract boolean isContainer();

	public abstract com.selnotia.util.TextBuffer transform(com.selnotia.util.TextBuffer text);

	public void clearCache() {
		cache = null;
	}

	public PageFieldList getOrCreateCache() {
		if (!hasCache()) {
			// The factory comes from getSheetModel(), and the new cache is then pointed at that
			// same sheet model as its source.
			cache = new ShapeFieldList(getFactory(),
					(short) 1);
			cache.setSource(getSheetModel());
		}
		return cache;
	}

	public final boolean hasCache() {
		return cache != null;
	}

	public PageFieldList getCurrentCache() {
		return resolveCache();
	}

	public PageFieldList resolveCache() {
		return hasCache() ? cache : getSheetModel();
	}

	public int getIndex() {
		return getSheetModel().shapes.indexOf(this);
	}

	public abstract boolean isVisible();

	public com.selnotia.border.RecordStream getBounds() {
		return getSheetModel().getRecordStream();
	}

	public boolean needsCacheRebuild() {
		// True for an active shape without a cache, which is the state activate leaves behind.
		return active && !hasCache();
	}

	public boolean isActive() {
		return active;
	}

	void applyTo(com.selnotia.util.AxisFieldList context) {
		if (hasCache()) {
			cache.applyTo(context);
		}
	}

	void updateCache() {
		if (hasCache()) {
			cache.update();
		}
	}

	void validateCache() {
		if (hasCache()) {
			cache.validate();
		}
	}

	void resetCache() {
		clearCache();
	}

	void commitCache() {
		if (hasCache()) {
			cache.commit();
		}
	}

	FieldFactory getFactory() {
		return getSheetModel().factory;
	}

	void activate() {
		// Dropping the cache first means needsCacheRebuild is true right after activation.
		clearCache();
		active = true;
	}

	void refreshCache(ChartFormatImp format, boolean refresh) {
		if (isActive()) {
			// With refresh false a missing cache is created; with refresh true only an existing
			// one is updated. Example: active, refresh true, no cache, so nothing changes.
			if (!refresh || hasCache()) {
				PageFieldList cache = getOrCreateCache();
				cache.applyFormat(format);	
				// drop the cache when it matches the sheet model
				if (cache.sameAs(getSheetModel())) {
					clearCache();
				}	
			}
		} else {
			// An inactive shape keeps no cache whatever the refresh flag.
			clearCache();
		}
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}

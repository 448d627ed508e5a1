package com.selnotia.formula;

class LinkUpdater extends CriteriaState {
	private StatAccumulator linkedStats = null;

	LinkUpdater(com.selnotia.ss.filter.RangePaster paster, com.selnotia.util.FormatEnv ctx) {
		super(paster, ctx);
	}

	@Override
	protected void reset() {
		// getSheet must return a StatAccumulator or the cast throws. When its owner is null,
		// nothing is linked.
		StatAccumulator stats = (StatAccumulator) getSheet();
		if (stats.owner != null)
			stats.owner.linkedStats = linkedStats;
	}
}

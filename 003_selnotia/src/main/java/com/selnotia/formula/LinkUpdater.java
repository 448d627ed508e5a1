package com.selnotia.formula;

class LinkUpdater extends CriteriaOptions {
	private StatAccumulator linkedStats = null;

	LinkUpdater(com.selnotia.ss.filter.RangePaster paster, com.selnotia.util.EngineContext ctx) {
		super(paster, ctx);
	}

	@Override
	protected void apply() {
		// getTarget must return a StatAccumulator or the cast throws. When its owner is null,
		// nothing is linked.
		StatAccumulator stats = (StatAccumulator) getTarget();
		if (stats.owner != null)
			stats.owner.linkedStats = linkedStats;
	}
}

/*
 * Writes per-edge port constraints into two edge maps that the graph exposes as data providers
 * under the source and target constraint keys. The maps are looked up or created on each run, then
 * filled either by a sketch-based applier or from two manually chosen sides, for all edges, the
 * selected edges, or edges at selected nodes. For selected nodes, the maps are temporarily wrapped
 * in a filtering map and restored afterwards. With the remove option set, both providers are
 * unregistered and their maps disposed instead.
 */
package app.altelio;

import geometry.Canvas;
import geometry.GraphUtils;
import app.graph.ArcIterator;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.chart.label.LayoutContext;
import app.chart.label.PortConstraintFactory;
import app.chart.label.PortConstraintKeys;
import app.chart.label.SketchPortApplier;
import app.reflect.AbstractValueAccessor;
import app.reflect.MapUtil;
import app.reflect.PortDataUtil;
import app.ui.ConfigStore;
import app.ui.ItemGroup;
import app.ui.OptionDependencies;

import java.util.WeakHashMap;

public class PortConstraintConfigurator extends AbstractConfigurator {
	// keys
	static final String alteLioKey = "PORT_CONSTRAINTS";
	static final String configurationMethodKey = "CONFIGURATION_METHOD";
	static final String fromSketchValue = "FROM_SKETCH";
	static final String enterManuallyValue = "ENTER_MANUALLY";
	static final String northValue = "NORTH";
	static final String southValue = "SOUTH";
	static final String westValue = "WEST";
	static final String eastValue = "EAST";
	static final String anySideValue = "ANYSIDE";
	static final String allValue = "ALL";
	static final String selectedEdgesValue = "SELECTED_EDGES";
	static final String selectedNodesValue = "SELECTED_NODES";
	static final String sideAtSourceKey = "SIDE_AT_SOURCE";
	static final String sideAtTargetKey = "SIDE_AT_TARGET";
	static final String sourcePortFixedKey = "SOURCE_PORT_FIXED";
	static final String targetPortFixedKey = "TARGET_PORT_FIXED";
	static final String sphereOfActionKey = "SPHERE_OF_ACTION";
	static final String removeAllKey = "REMOVE_ALL";
	/**
	 * Order matters: index 0 is the default passed to addEnum, and index 1 is looked up directly
	 * as the ENTER_MANUALLY condition in createOptionHandler.
	 */
	static final String[] configurationMethodOptions = new String[]{fromSketchValue, enterManuallyValue};
	static final String[] sideOptions = new String[]{northValue, southValue, eastValue, westValue, anySideValue};
	static final String[] sphereOfActionOptions = new String[]{allValue, selectedEdgesValue, selectedNodesValue};

	private Canvas graph;
	/**
	 * These fields hold either the maps registered on the graph or, while a node selection is
	 * being applied, a ConditionalPutMap that wraps them.
	 */
	private EdgeMap sourcePorts;
	private EdgeMap targetPorts;
	public static int counter;

	public PortConstraintConfigurator() {
		super(alteLioKey, "Example Software Ltd", "Configures port constraints.");
	}

	/**
	 * With default index 0 everywhere, a fresh handler means FROM_SKETCH, NORTH at both ends, ALL
	 * edges, nothing fixed and no removal.
	 */
	protected ItemGroup createOptionHandler() {
		ItemGroup _settings = new ItemGroup(getName());
		_settings.addEnum(configurationMethodKey, configurationMethodOptions, 0);
		// The two side enums are kept as handles because their dependency is a compound condition
		// and cannot be expressed as a single enableOnValue.
		ConfigStore fromSketchSettingsStart = _settings.addEnum(sideAtSourceKey, sideOptions, 0);
		ConfigStore fromSketchSettingsEnd = _settings.addEnum(sideAtTargetKey, sideOptions, 0);
		_settings.addBool(sourcePortFixedKey, false);
		_settings.addBool(targetPortFixedKey, false);
		_settings.addEnum(sphereOfActionKey, sphereOfActionOptions, 0);
		_settings.addBool(removeAllKey, false);

		OptionDependencies optionDependencies = new OptionDependencies(_settings);
		optionDependencies.enableOnValue(removeAllKey, Boolean.FALSE, configurationMethodKey);

		final OptionDependencies.DependencyCondition removeAllFalse = optionDependencies.valueCondition(removeAllKey, Boolean.FALSE);
		final OptionDependencies.DependencyCondition enterManuallySelected = optionDependencies.valueCondition(configurationMethodKey, configurationMethodOptions[1]);
		// The side choices are editable only while removal is off and the method is
		// ENTER_MANUALLY; a sketch-based run ignores them.
		final OptionDependencies.DependencyCondition removeAllFalse_enterManuallySelected = enterManuallySelected.and(removeAllFalse);
		optionDependencies.enableOnCondition(removeAllFalse_enterManuallySelected, fromSketchSettingsStart);
		optionDependencies.enableOnCondition(removeAllFalse_enterManuallySelected, fromSketchSettingsEnd);

		optionDependencies.enableOnValue(removeAllKey, Boolean.FALSE, sphereOfActionKey);

		optionDependencies.enableOnValue(removeAllKey, Boolean.FALSE, sourcePortFixedKey);
		optionDependencies.enableOnValue(removeAllKey, Boolean.FALSE, targetPortFixedKey);

		return _settings;
	}

	protected void applyAlteLio() {
		boolean flagP = ControlFlags.flagP;
		boolean flagO = ControlFlags.flagO;
		// This runs before the removal check, so a removal run first looks up or registers the
		// maps and then clearPortMaps unregisters and disposes them again.
		this.initPortMaps();
		ItemGroup _settings = this.getOptionHandler();
		if(!flagP) {
			if(!_settings.getBool(removeAllKey)) {
				ArcIterator arcEnum;
				EdgeMap oldSourcePorts = null;
				EdgeMap oldTargetPorts = null;
				// Despite its name, this variable first holds the sphere of action and is reused
				// later for the configuration method.
				String configurationMethod = _settings.getString(sphereOfActionKey);
				boolean sphereOfActionAll = configurationMethod.equals(allValue);
				label66: {
					if(sphereOfActionAll) {
						arcEnum = this.graph.edges();
						if(!flagO) {
							break label66;
						}
					}

					// Any value other than ALL or SELECTED_EDGES, in practice SELECTED_NODES,
					// falls through to the wrapping branch below.
					if(configurationMethod.equals(selectedEdgesValue)) {
						arcEnum = this.graph.selectedEdges();
						if(!flagO) {
							break label66;
						}
					}

					// otherwise the maps are wrapped so that only edges accepted by the selection filter are written;
					// the previous maps are restored afterwards
					oldSourcePorts = this.sourcePorts;
					oldTargetPorts = this.targetPorts;
					// Only the fields are swapped; the graph still has the unwrapped maps
					// registered, so the wrappers are never visible to other readers of the data
					// providers.
					this.sourcePorts = new PortConstraintConfigurator.ConditionalPutMap(this.sourcePorts, PortDataUtil.sourceFilter(GraphUtils.getNodeSelection(this.graph)));
					this.targetPorts = new PortConstraintConfigurator.ConditionalPutMap(this.targetPorts, PortDataUtil.targetFilter(GraphUtils.getNodeSelection(this.graph)));
					// All edges are visited, and the wrappers drop writes for edges that the
					// source or target filter rejects for the node selection.
					arcEnum = this.graph.edges();
				}

				configurationMethod = _settings.getString(configurationMethodKey);
				boolean sourcePortFixed = _settings.getBool(sourcePortFixedKey);
				boolean targetPortFixed = _settings.getBool(targetPortFixedKey);
				// The iterator is consumed by exactly one of the two appliers, so it is walked
				// once per run.
				boolean useSketchConstraints = configurationMethod.equals(fromSketchValue);
				label57: {
					if(useSketchConstraints) {
						this.applySketchConstraints(this.graph, arcEnum, this.sourcePorts, sourcePortFixed, this.targetPorts, targetPortFixed);
						if(!flagO) {
							break label57;
						}
					}

					// Slot 0 holds the source side and slot 1 the target side, in the same order
					// as constraintsKeys.
					byte[] constraints = new byte[2];
					String[] constraintsKeys = new String[]{sideAtSourceKey, sideAtTargetKey};
					int i = 0;

					while(true) {
						if(i < constraints.length) {
							String buffer1 = _settings.getString(constraintsKeys[i]);
							if(flagO) {
								break;
							}

							// side bits: north 1, south 2, east 4, west 8, any side 0
							boolean buffer0 = buffer1.equals(northValue);
							label162: {
								if(buffer0) {
									constraints[i] = 1;
									if(!flagO) {
										++i;
										break label162;
									}
								}

								buffer0 = buffer1.equals(southValue);
								if(buffer0) {
									constraints[i] = 2;
									if(!flagO) {
										++i;
										break label162;
									}
								}

								buffer0 = buffer1.equals(eastValue);
								if(buffer0) {
									constraints[i] = 4;
									if(!flagO) {
										++i;
										break label162;
									}
								}

								buffer0 = buffer1.equals(westValue);
								if(!buffer0) {
									// Any value that matches none of the four named sides, ANYSIDE
									// included, is encoded as 0.
									constraints[i] = 0;
									++i;
									break label162;
								}

								constraints[i] = 8;
								if(flagO) {
									constraints[i] = 0;
								}

								++i;
							}

							if(!flagO) {
								continue;
							}
						}

						// Example: a source set to EAST and a target set to ANYSIDE give
						// constraints {4, 0}, so every visited edge gets side 4 at its source and
						// 0 at its target.
						this.applyPortSides(this.graph, arcEnum, this.sourcePorts, constraints[0], sourcePortFixed, this.targetPorts, constraints[1], targetPortFixed);
						break;
					}
				}

				// A null saved map means no wrapping took place, so the fields still hold the
				// registered maps and there is nothing to restore.
				if(oldSourcePorts == null) {
					return;
				}

				// Restoring here keeps the wrappers from leaking into a later run, where
				// initPortMaps would otherwise see stale fields.
				this.sourcePorts = oldSourcePorts;
				oldSourcePorts = null;
				this.targetPorts = oldTargetPorts;
				oldTargetPorts = null;
			} else {
				this.clearPortMaps();
			}
		}

	}

	/**
	 * Runs on each apply and picks up the current graph, so the fields always refer to that
	 * graph's own maps.
	 */
	private void initPortMaps() {
		boolean flagP = ControlFlags.flagP;
		boolean flagO = ControlFlags.flagO;
		this.graph = this.getGraph();
		DataProvider nl = this.graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		label110: {
			if(!flagP) {
				label111: {
					if(nl != null) {
						// A provider under the key that is not an EdgeMap is replaced by a new
						// map rather than cast.
						if(!(nl instanceof EdgeMap)) {
							break label111;
						}

						this.sourcePorts = (EdgeMap)nl;
						if(!flagO) {
							// an existing map is reused and stays registered
							break label110;
						}
					}
				}

				// Weak keys allow entries for edges that are no longer referenced elsewhere to be
				// collected.
				this.sourcePorts = MapUtil.createEdgeMap(new WeakHashMap());
			}

			this.graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, this.sourcePorts);
		}

		nl = this.graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);

		if(!flagP) {
			label96: {
				if(nl != null) {
					if(!(nl instanceof EdgeMap)) {
						break label96;
					}

					// An existing target map is already registered, so the method returns without
					// adding it again.
					this.targetPorts = (EdgeMap)nl;
					if(!flagO) {
						return;
					}
				}
			}

			this.targetPorts = MapUtil.createEdgeMap(new WeakHashMap());
		}

		this.graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, this.targetPorts);

	}

	/**
	 * Both providers are removed from the graph before their maps are disposed, and the fields are
	 * set to null so that no disposed map is reused.
	 */
	private void clearPortMaps() {
		boolean flagP = ControlFlags.flagP;
		this.graph = this.getGraph();
		DataProvider pc = this.graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		if(!flagP) {
			if(pc != null) {
				this.graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
			}

			pc = this.graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		}

		if(pc != null) {
			this.graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		}

		EdgeMap ports = this.sourcePorts;
		if(!flagP) {
			if(ports != null) {
				this.graph.disposeEdgeMap(this.sourcePorts);
				this.sourcePorts = null;
			}

			ports = this.targetPorts;
		}

		if(ports == null) {
			return;
		}

		this.graph.disposeEdgeMap(this.targetPorts);
		this.targetPorts = null;

	}

	private void applySketchConstraints(LayoutContext context, ArcIterator edgeEnum, EdgeMap sourcePorts, boolean sourcePortFixed, EdgeMap targetPorts, boolean targetPortFixed) {
		(new SketchPortApplier()).apply(context, edgeEnum, sourcePorts, sourcePortFixed, targetPorts, targetPortFixed);
	}

	/**
	 * Each edge receives a separate PortConstraintFactory.create result for each end, built from
	 * the same side and fixed flag as every other edge, so all visited edges end up with identical
	 * settings.
	 */
	private void applyPortSides(LayoutContext context, ArcIterator edgeEnum, EdgeMap sourcePorts, byte sourceSide, boolean sourcePortFixed, EdgeMap targetPorts, byte targetSide, boolean targetPortFixed) {
		boolean flagO = ControlFlags.flagO;

		// The caller's iterator is advanced to its end, so it cannot be reused afterwards.
		while(edgeEnum.ok()) {
			Edge edge = edgeEnum.edge();
			sourcePorts.set(edge, PortConstraintFactory.create(sourceSide, sourcePortFixed));
			targetPorts.set(edge, PortConstraintFactory.create(targetSide, targetPortFixed));
			edgeEnum.next();
			if(flagO) {
				return;
			}
		}

	}

	// Forwards a value to the wrapped map only if the filter accepts its key.
	static class ConditionalPutMap extends AbstractValueAccessor {
		EdgeMap delegate;
		DataProvider filter;

		ConditionalPutMap(EdgeMap delegate, DataProvider filter) {
			this.delegate = delegate;
			this.filter = filter;
		}

		/**
		 * Rejected keys are dropped without notice, so the wrapped map keeps whatever value it
		 * held for them before.
		 */
		public void set(Object key, Object value) {
			EdgeMap target = this;
			if(!ControlFlags.flagP) {
				// The filter is read as a boolean per key, and a false result means the edge's end
				// is not at a selected node.
				if(!this.filter.getBool(key)) {
					return;
				}

				target = this.delegate;
			}

			target.set(key, value);
		}
	}
}

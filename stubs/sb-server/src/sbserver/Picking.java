/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. Picking: list and batch queries per zone, filter options, customers, zone assignment to
 * a device, assigned lines, picks, unassign and confirm (which takes the picked goods off stock).
 */
package sbserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sbserver.Data.Customer;
import sbserver.Data.InventoryTx;
import sbserver.Data.Movement;
import sbserver.Data.PickingBatch;
import sbserver.Data.PickingLine;
import sbserver.Data.PickingList;
import sbserver.Data.SalesOrder;
import sbserver.Data.Sku;
import sbserver.Data.Tenant;
import sbserver.Data.Warehouse;
import sbserver.Data.Zone;
import sbserver.SbServer.Caller;

final class Picking {
	static final int CUSTOMER_PAGE_SIZE = 50;

	/** Standard and production lists: one row per list or batch with open lines. */
	Object query(Caller c, JsonObject body, boolean production) {
		Tenant t = c.tenant;
		JsonObject criteria = Wire.object(body, "criteria");
		List<String> zoneIds = Wire.strings(criteria, "warehouseZoneId", "zoneIds");
		List<String> customerIds = Wire.strings(criteria, "customerId", "customerCodes");
		List<String> typeIds = Wire.strings(criteria, "salesOrderTypeId", "salesOrderTransactionTypeCodes");
		List<String> campaignIds = Wire.strings(criteria, "campaignId", "campaignIds");
		List<String> ids = Wire.strings(criteria, "id");
		List<String> types = Wire.strings(criteria, "type");
		String status = Wire.str(body, "pickingListStatus") != null ? Wire.str(body, "pickingListStatus") : "RELEASED";
		boolean includeAssigned = !"false".equals(Wire.str(body, "includeAssigned"));

		List<Row> rows = new ArrayList<Row>();
		for (PickingBatch b : t.pickingBatches) {
			List<PickingList> lists = new ArrayList<PickingList>();
			for (PickingList pl : t.pickingLists)
				if (b.id.equals(pl.batchId) && status.equals(pl.status))
					lists.add(pl);
			if (!lists.isEmpty())
				rows.add(new Row(b.id, b.number, "PICKING_BATCH", lists));
		}
		for (PickingList pl : t.pickingLists) {
			if (pl.batchId == null && status.equals(pl.status))
				rows.add(new Row(pl.id, pl.number, "PICKING_LIST", List.of(pl)));
		}

		List<Object> out = new ArrayList<Object>();
		rows.sort(Comparator.comparing(r -> r.number));
		for (Row r : rows) {
			if (!r.compute(c, zoneIds) || r.production != production)
				continue;
			if ((ids != null && !ids.contains(r.id)) || (types != null && !types.contains(r.type)))
				continue;
			if (!anyIn(r.customerIds, customerIds) || !anyIn(r.typeIds, typeIds) || !anyIn(r.campaignIds, campaignIds))
				continue;
			if (!includeAssigned && !r.anyAssignable)
				continue;
			out.add(r.json);
		}
		return Wire.obj("rows", out, "totalNumRows", out.size());
	}

	private static boolean anyIn(Set<String> values, List<String> wanted) {
		if (wanted == null)
			return true;
		for (String v : values)
			if (wanted.contains(v))
				return true;
		return false;
	}

	/** One query row: a list, or a batch of lists, cut to the asked zones. */
	private static final class Row {
		final String id, number, type;
		final List<PickingList> lists;
		final Set<String> customerIds = new LinkedHashSet<String>(), typeIds = new LinkedHashSet<String>(),
				campaignIds = new LinkedHashSet<String>();
		boolean production, anyAssignable;
		Map<String, Object> json;

		Row(String id, String number, String type, List<PickingList> lists) {
			this.id = id;
			this.number = number;
			this.type = type;
			this.lists = lists;
		}

		/** Fills json; false when no open line of the row lies in the asked zones. */
		boolean compute(Caller c, List<String> zoneIds) {
			Tenant t = c.tenant;
			Map<String, List<PickingLine>> byZone = new LinkedHashMap<String, List<PickingLine>>();
			Map<PickingLine, PickingList> listOf = new LinkedHashMap<PickingLine, PickingList>();
			Set<String> warehouseIds = new LinkedHashSet<String>(), warehouseNames = new LinkedHashSet<String>(),
					zoneNames = new LinkedHashSet<String>(), companyNames = new LinkedHashSet<String>(),
					typeNames = new LinkedHashSet<String>(), orderNumbers = new LinkedHashSet<String>(),
					campaignCodes = new LinkedHashSet<String>(), productionNumbers = new LinkedHashSet<String>();
			long modifiedTime = 0;
			String modifiedBy = "";
			for (PickingList pl : lists) {
				if (pl.modifiedTime >= modifiedTime) {
					modifiedTime = pl.modifiedTime;
					modifiedBy = pl.modifiedBy == null ? "" : pl.modifiedBy;
				}
				for (PickingLine l : pl.lines) {
					if (l.confirmed || (zoneIds != null && !zoneIds.contains(l.zoneId)))
						continue;
					byZone.computeIfAbsent(l.zoneId, k -> new ArrayList<PickingLine>()).add(l);
					listOf.put(l, pl);
					if (pl.companyId != null)
						companyNames.add(t.company(pl.companyId).name);
					SalesOrder so = l.salesOrderId == null ? null : t.salesOrder(l.salesOrderId);
					if (so != null) {
						orderNumbers.add(so.number);
						if (so.customerId != null)
							customerIds.add(so.customerId);
						if (so.salesOrderTypeId != null) {
							typeIds.add(so.salesOrderTypeId);
							typeNames.add(t.salesOrderType(so.salesOrderTypeId).name);
						}
						if (so.campaignId != null) {
							campaignIds.add(so.campaignId);
							if (t.campaign(so.campaignId).code != null)
								campaignCodes.add(t.campaign(so.campaignId).code);
						}
					}
					if (l.productionOrderNumber != null) {
						production = true;
						productionNumbers.add(l.productionOrderNumber);
					}
				}
			}
			if (byZone.isEmpty())
				return false;

			List<Object> zones = new ArrayList<Object>();
			long rowLines = 0;
			BigDecimal rowQuantity = BigDecimal.ZERO;
			for (Map.Entry<String, List<PickingLine>> e : byZone.entrySet()) {
				Zone z = t.zone(e.getKey());
				Warehouse w = t.warehouse(z.warehouseId);
				warehouseIds.add(w.id);
				warehouseNames.add(w.name);
				zoneNames.add(z.name);
				long lines = 0, unassignedLines = 0;
				BigDecimal quantity = BigDecimal.ZERO;
				Set<String> unassignedLists = new LinkedHashSet<String>();
				boolean heldByOther = false;
				for (PickingLine l : e.getValue()) {
					if (l.assignedDeviceId != null && !l.assignedDeviceId.equals(c.deviceId))
						heldByOther = true;
					if (l.pickedQuantity != null)
						continue;
					lines++;
					quantity = quantity.add(l.quantityToPick);
					if (l.assignedDeviceId == null) {
						unassignedLines++;
						unassignedLists.add(listOf.get(l).id);
					}
				}
				boolean assignable = unassignedLines > 0 && !heldByOther;
				anyAssignable |= assignable;
				rowLines += lines;
				rowQuantity = rowQuantity.add(quantity);
				zones.add(Wire.obj("id", z.id, "name", z.name, "warehouseId", w.id, "warehouseName", w.name,
						"linesToPick", lines, "quantityToPick", Wire.plain(quantity), "unassignedPickingLists",
						unassignedLists.size(), "unassignedLinesToPick", unassignedLines, "isAssignable", assignable,
						"colorHex", z.colorHex));
			}

			List<Object> customers = new ArrayList<Object>();
			for (String id : customerIds) {
				Customer cu = t.customer(id);
				customers.add(Wire.obj("id", cu.id, "name", cu.name, "number", cu.number));
			}
			List<Object> types = new ArrayList<Object>();
			for (String id : typeIds)
				types.add(Wire.obj("id", id, "name", t.salesOrderType(id).name));
			Customer single = customerIds.size() == 1 ? t.customer(customerIds.iterator().next()) : null;

			json = Wire.obj("id", id, "number", number, "transactionType", type, "warehouseIds",
					new ArrayList<String>(warehouseIds), "warehouseNames", new ArrayList<String>(warehouseNames),
					"warehouseZoneNames", new ArrayList<String>(zoneNames), "companyNames",
					new ArrayList<String>(companyNames), "customerIds", new ArrayList<String>(customerIds),
					"customers", customers, "customerName", single == null ? null : single.name, "customerNumber",
					single == null ? null : single.number, "salesOrderTypeIds", new ArrayList<String>(typeIds),
					"salesOrderTypes", types, "salesOrderTypeNames", new ArrayList<String>(typeNames),
					"salesOrderNumbers", new ArrayList<String>(orderNumbers), "linesToPick", rowLines,
					"quantityToPick", Wire.plain(rowQuantity), "zones", zones, "modifiedTime", modifiedTime,
					"modifiedBy", modifiedBy, "campaignCodes", new ArrayList<String>(campaignCodes),
					"productionOrderNumbers", new ArrayList<String>(productionNumbers));
			return true;
		}
	}

	/** The picking zones of the tenant's warehouses, sales order types and campaigns. */
	Object filterOptions(Caller c) {
		Tenant t = c.tenant;
		List<Object> zones = new ArrayList<Object>();
		for (Zone z : t.zones) {
			if ("PICKING".equals(z.type))
				zones.add(Wire.obj("zoneId", z.id, "zoneName", z.name, "warehouseId", z.warehouseId,
						"warehouseName", t.warehouse(z.warehouseId).name));
		}
		List<Object> types = new ArrayList<Object>();
		for (Data.SalesOrderType st : t.salesOrderTypes)
			types.add(Wire.obj("id", st.id, "name", st.name));
		List<Object> campaigns = new ArrayList<Object>();
		for (Data.Campaign k : t.campaigns)
			campaigns.add(Wire.obj("id", k.id, "code", k.code, "name", k.name));
		return Wire.obj("salesOrderTypes", types, "zones", zones, "campaigns", campaigns);
	}

	/** Customers whose name or number contains the query, by name, 50 a page. */
	Object customers(Caller c, JsonObject body) {
		String q = Wire.str(body, "query") == null ? "" : Wire.str(body, "query").trim().toLowerCase();
		int startRow = Wire.integer(body, "startRow", 0);
		List<Customer> hits = new ArrayList<Customer>();
		for (Customer cu : c.tenant.customers) {
			if (cu.name.toLowerCase().contains(q) || (cu.number != null && cu.number.toLowerCase().contains(q)))
				hits.add(cu);
		}
		hits.sort(Comparator.comparing(cu -> cu.name.toLowerCase()));
		List<Object> rows = new ArrayList<Object>();
		for (Customer cu : Wire.page(hits, startRow, startRow + CUSTOMER_PAGE_SIZE))
			rows.add(Wire.obj("id", cu.id, "name", cu.name, "number", cu.number));
		return Wire.obj("rows", rows, "totalNumRows", hits.size());
	}

	/**
	 * Gives the caller every unconfirmed line of the list (or of the batch's lists) in the
	 * zone, so lines left picked by an unassign get confirmed with the rest. 409 when another
	 * device holds lines there or nothing is left to pick.
	 */
	Object assign(Caller c, String listId, String batchId, String zoneId) {
		Tenant t = c.tenant;
		if (t.zone(zoneId) == null)
			throw Wire.notFound("Zone " + zoneId);
		List<PickingList> lists = new ArrayList<PickingList>();
		for (PickingList pl : t.pickingLists) {
			if ("RELEASED".equals(pl.status) && (pl.id.equals(listId) || (batchId != null && batchId.equals(pl.batchId))))
				lists.add(pl);
		}
		if (lists.isEmpty())
			throw Wire.notFound(listId != null ? "Picking list " + listId : "Picking batch " + batchId);
		List<PickingLine> open = new ArrayList<PickingLine>();
		boolean unpicked = false;
		for (PickingList pl : lists) {
			for (PickingLine l : pl.lines) {
				if (l.confirmed || !zoneId.equals(l.zoneId))
					continue;
				if (l.assignedDeviceId != null && !l.assignedDeviceId.equals(c.deviceId))
					throw Wire.conflict("Lines in this zone are assigned to another device");
				open.add(l);
				unpicked |= l.pickedQuantity == null;
			}
		}
		if (!unpicked)
			throw Wire.conflict("Nothing left to pick in this zone");
		for (PickingLine l : open)
			l.assignedDeviceId = c.deviceId;
		return Wire.obj("assignedLines", open.size());
	}

	/** The caller's assigned, unconfirmed lines, picked or not, in picking order. */
	Object assignedLines(Caller c) {
		Tenant t = c.tenant;
		List<Object[]> found = new ArrayList<Object[]>();
		for (PickingList pl : t.pickingLists)
			for (PickingLine l : pl.lines)
				if (!l.confirmed && c.deviceId.equals(l.assignedDeviceId))
					found.add(new Object[] { pl, l });
		found.sort(Comparator.comparingLong(o -> ((PickingLine) o[1]).sortFactor));
		List<Object> out = new ArrayList<Object>();
		for (Object[] o : found)
			out.add(Wire.obj("entity", entity(t, (PickingList) o[0], (PickingLine) o[1]), "extended",
					extended(t, (PickingList) o[0], (PickingLine) o[1])));
		return Wire.obj("pickingListLines", out);
	}

	/** Sets the picked quantity (absolute) and answers the changed line. */
	Object pick(Caller c, JsonObject body) {
		Tenant t = c.tenant;
		String by = Wire.str(body, "pickedByUserId");
		List<Object[]> changes = new ArrayList<Object[]>();
		for (JsonElement e : Wire.array(body, "lines")) {
			JsonObject item = e.getAsJsonObject();
			String lineId = Wire.requiredStr(item, "pickingListLineId");
			BigDecimal q = Wire.decimal(item, "pickedQuantity");
			PickingList pl = listOfLine(t, lineId);
			PickingLine l = line(pl, lineId);
			if (l.confirmed || !c.deviceId.equals(l.assignedDeviceId))
				throw Wire.conflict("Line " + lineId + " is not assigned to this device");
			if (q == null || q.signum() < 0 || q.compareTo(l.quantityToPick) > 0)
				throw Wire.conflict("Picked quantity must be between 0 and " + Wire.plain(l.quantityToPick));
			changes.add(new Object[] { pl, l, q });
		}
		List<Object> responses = new ArrayList<Object>();
		for (Object[] ch : changes) {
			PickingList pl = (PickingList) ch[0];
			PickingLine l = (PickingLine) ch[1];
			l.pickedQuantity = (BigDecimal) ch[2];
			l.pickedByUserId = by;
			pl.modifiedTime = System.currentTimeMillis();
			pl.modifiedBy = t.staffName(by, c.userCode);
			responses.add(Wire.obj("type", "patch", "entityType", "picking_list_line", "entity", entity(t, pl, l)));
		}
		return Wire.obj("type", "success", "responses", responses);
	}

	/** Releases every open line of the caller; picked quantities stay. */
	Object unassign(Caller c) {
		int n = 0;
		for (PickingList pl : c.tenant.pickingLists) {
			for (PickingLine l : pl.lines) {
				if (!l.confirmed && c.deviceId.equals(l.assignedDeviceId)) {
					l.assignedDeviceId = null;
					n++;
				}
			}
		}
		return Wire.obj("unassignedLines", n);
	}

	/**
	 * Confirms the caller's lines of the given lists (all must be picked), takes the picked
	 * goods off their bins as one PICKING_LIST transaction per list, and closes a list whose lines
	 * are all confirmed.
	 */
	Object confirm(Caller c, JsonObject body) {
		Tenant t = c.tenant;
		List<String> listIds = Wire.strings(body, "pickingListIds");
		String by = t.staffName(Wire.str(body, "confirmedByUserId"), c.userCode);
		List<PickingList> lists = new ArrayList<PickingList>();
		for (String id : listIds == null ? List.<String>of() : new LinkedHashSet<String>(listIds)) {
			PickingList pl = Data.find(t.pickingLists, x -> x.id, id);
			if (pl == null)
				throw Wire.notFound("Picking list " + id);
			for (PickingLine l : pl.lines)
				if (!l.confirmed && c.deviceId.equals(l.assignedDeviceId) && l.pickedQuantity == null)
					throw Wire.conflict("Line " + l.id + " of " + pl.number + " is not picked");
			lists.add(pl);
		}
		long now = System.currentTimeMillis();
		for (PickingList pl : lists) {
			InventoryTx tx = new InventoryTx();
			tx.id = "tx-" + pl.id + "-" + now;
			tx.documentId = pl.id;
			tx.transactionType = "PICKING_LIST";
			tx.transactionNumber = pl.number;
			tx.transactionTime = now;
			for (PickingLine l : pl.lines) {
				if (l.confirmed || !c.deviceId.equals(l.assignedDeviceId))
					continue;
				l.confirmed = true;
				l.assignedDeviceId = null;
				if (l.binId != null && !"NON_INVENTORY_TRACKED".equals(l.lineType) && l.pickedQuantity.signum() > 0) {
					t.addStock(l.binId, l.skuId, l.pickedQuantity.negate());
					tx.movements.add(new Movement(l.id, l.binId, l.skuId, l.pickedQuantity.negate(), by));
				}
			}
			if (!tx.movements.isEmpty())
				t.transactions.add(tx);
			boolean allConfirmed = true;
			for (PickingLine l : pl.lines)
				allConfirmed &= l.confirmed;
			if (allConfirmed)
				pl.status = "CONFIRMED";
			pl.modifiedTime = now;
			pl.modifiedBy = by;
		}
		return Wire.obj("confirmedPickingLists", lists.size());
	}

	private static PickingList listOfLine(Tenant t, String lineId) {
		for (PickingList pl : t.pickingLists)
			if (line(pl, lineId) != null)
				return pl;
		throw Wire.notFound("Picking list line " + lineId);
	}

	private static PickingLine line(PickingList pl, String lineId) {
		return Data.find(pl.lines, x -> x.id, lineId);
	}

	private static Map<String, Object> entity(Tenant t, PickingList pl, PickingLine l) {
		return Wire.obj("id", l.id, "pickingListId", pl.id, "salesOrderLineId", l.salesOrderLineId, "binLocationId",
				l.binId, "warehouseZoneId", l.zoneId, "warehouseId", t.zone(l.zoneId).warehouseId, "quantityToPick",
				Wire.plain(l.quantityToPick), "pickedQuantity", Wire.plain(l.pickedQuantity), "unitCost",
				Wire.plain(l.unitCost), "type", "picking_list_line");
	}

	private static Map<String, Object> extended(Tenant t, PickingList pl, PickingLine l) {
		Zone z = t.zone(l.zoneId);
		Sku s = t.sku(l.skuId);
		SalesOrder so = l.salesOrderId == null ? null : t.salesOrder(l.salesOrderId);
		Customer cu = so == null || so.customerId == null ? null : t.customer(so.customerId);
		Data.SalesOrderType st = so == null || so.salesOrderTypeId == null ? null : t.salesOrderType(so.salesOrderTypeId);
		Data.Company co = t.company(pl.companyId);
		return Wire.obj("pickingListNumber", pl.number, "pickingListLineType", l.lineType, "binLocationName",
				l.binId == null ? null : t.bin(l.binId).name, "warehouseZoneId", z.id, "warehouseZoneName", z.name,
				"warehouseZoneType", z.type, "salesOrderId", so == null ? null : so.id, "salesOrderNumber",
				so == null ? null : so.number, "salesOrderTypeId", st == null ? null : st.id, "salesOrderTypeName",
				st == null ? null : st.name, "skuId", s.id, "skuNumber", s.skuNumber, "productId", s.productId,
				"productName", s.productName, "productColorId", s.colorId, "productColorName", s.colorName, "sizeId",
				s.sizeId, "sizeName", s.sizeName, "unitOfMeasureId", s.uomId, "unitOfMeasureCode", s.uomCode,
				"unitOfMeasureName", s.uomName, "customerId", cu == null ? null : cu.id, "customerName",
				cu == null ? null : cu.name, "customerNumber", cu == null ? null : cu.number, "companyId", co.id,
				"companyName", co.name, "companyNumber", co.number, "sortFactor", l.sortFactor, "barcode", s.barcode,
				"productionOrderId", l.productionOrderId, "productionOrderNumber", l.productionOrderNumber);
	}
}

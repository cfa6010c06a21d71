/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. Placement: putting received goods away. Order queries, order lines, saved placed
 * quantities and confirmation (which moves the placed goods into their bins).
 */
package sbserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import sbserver.Data.Bin;
import sbserver.Data.InventoryTx;
import sbserver.Data.Movement;
import sbserver.Data.PlacementLine;
import sbserver.Data.PlacementOrder;
import sbserver.Data.Sku;
import sbserver.Data.Tenant;
import sbserver.SbServer.Caller;

final class Placement {
	/** Orders with the asked statuses, newest created date first, one page. */
	Object query(Caller c, JsonObject body) {
		Tenant t = c.tenant;
		List<String> statuses = Wire.strings(Wire.object(body, "criteria"), "placementOrderStatus");
		List<PlacementOrder> hits = new ArrayList<PlacementOrder>();
		for (PlacementOrder po : t.placementOrders)
			if (statuses == null || statuses.contains(po.status))
				hits.add(po);
		hits.sort(Comparator.comparing((PlacementOrder po) -> po.createdDate).thenComparing(po -> po.number).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (PlacementOrder po : Wire.page(hits, Wire.integer(body, "startRow", 0), Wire.integer(body, "endRow", 500))) {
			BigDecimal toPlace = BigDecimal.ZERO, placed = null;
			for (PlacementLine l : po.lines) {
				toPlace = toPlace.add(l.quantityToPlace);
				if (l.placedQuantity != null)
					placed = (placed == null ? BigDecimal.ZERO : placed).add(l.placedQuantity);
			}
			rows.add(Wire.obj("id", po.id, "placementOrderNumber", po.number, "placementOrderStatus", po.status,
					"warehouseId", po.warehouseId, "warehouseName", t.warehouse(po.warehouseId).name, "quantityToPlace",
					Wire.plain(toPlace), "placedQuantity", Wire.plain(placed), "createdDate", po.createdDate,
					"createdBy", po.createdBy, "totalRows", po.lines.size(), "zoneName",
					po.zoneId == null ? null : t.zone(po.zoneId).name));
		}
		return Wire.obj("rows", rows, "totalNumRows", hits.size());
	}

	/** The order's lines with product and proposed-bin details. */
	Object lines(Caller c, String orderId) {
		Tenant t = c.tenant;
		PlacementOrder po = order(t, orderId);
		List<Object> entities = new ArrayList<Object>();
		for (PlacementLine l : po.lines) {
			Sku s = t.sku(l.skuId);
			Bin b = t.bin(l.proposedBinId);
			entities.add(Wire.obj("placementOrderLine",
					Wire.obj("id", l.id, "quantityToPlace", Wire.plain(l.quantityToPlace), "placedQuantity",
							Wire.plain(l.placedQuantity)),
					"extended",
					Wire.obj("skuNumber", s.skuNumber, "productName", s.productName, "productColorName", s.colorName,
							"sizeCode", s.sizeCode, "barcode", s.barcode, "uomCode", s.uomCode,
							"proposedBinLocationName", b.name, "pickingWarehouseZoneName", t.zone(b.zoneId).name,
							"binSkuPolicy", b.skuPolicy)));
		}
		return Wire.obj("entities", entities);
	}

	/** Sets a line's placed quantity (absolute) on an open order. */
	Object save(Caller c, JsonObject body) {
		Tenant t = c.tenant;
		JsonObject form = Wire.object(Wire.object(body, "placementOrderTx"), "form");
		PlacementOrder po = order(t, Wire.requiredStr(form, "id"));
		if (!"OPEN".equals(po.status))
			throw Wire.conflict("Placement order " + po.number + " is " + po.status);
		List<Object[]> changes = new ArrayList<Object[]>();
		for (JsonElement e : Wire.array(body, "placementOrderLineTxs")) {
			JsonObject lineForm = Wire.object(e.getAsJsonObject(), "form");
			String lineId = Wire.requiredStr(lineForm, "id");
			PlacementLine l = Data.find(po.lines, x -> x.id, lineId);
			if (l == null)
				throw new Wire.Failure(404, "NOT_FOUND", "Line " + lineId + " is not on order " + po.number);
			BigDecimal q = Wire.decimal(lineForm, "placedQuantity");
			if (q == null || q.signum() < 0)
				throw Wire.conflict("Placed quantity must be 0 or more");
			if (q.compareTo(l.quantityToPlace) > 0)
				throw Wire.conflict("Placed quantity cannot exceed quantity to place (" + Wire.plain(l.quantityToPlace) + ")");
			changes.add(new Object[] { l, q });
		}
		List<Object> responses = new ArrayList<Object>();
		for (Object[] ch : changes) {
			PlacementLine l = (PlacementLine) ch[0];
			l.placedQuantity = (BigDecimal) ch[1];
			l.placedByUserId = Wire.str(body, "placedByUserId");
			responses.add(Wire.obj("type", "patch", "entityType", "placement_order_line", "entity",
					Wire.obj("id", l.id, "placementOrderId", po.id, "skuId", l.skuId, "quantityToPlace",
							Wire.plain(l.quantityToPlace), "placedQuantity", Wire.plain(l.placedQuantity),
							"placedByUserId", l.placedByUserId)));
		}
		return Wire.obj("type", "success", "responses", responses);
	}

	/**
	 * Closes an open order and moves every placed quantity from the receiving bin into its
	 * proposed bin, as one PLACEMENT_ORDER transaction.
	 */
	Object confirm(Caller c, String orderId, JsonObject body) {
		Tenant t = c.tenant;
		PlacementOrder po = order(t, orderId);
		if (!"OPEN".equals(po.status))
			throw Wire.conflict("Placement order " + po.number + " is " + po.status);
		long now = System.currentTimeMillis();
		String by = t.staffName(Wire.str(body, "confirmedByUserId"), c.userCode);
		InventoryTx tx = new InventoryTx();
		tx.id = "tx-" + po.id + "-" + now;
		tx.documentId = po.id;
		tx.transactionType = "PLACEMENT_ORDER";
		tx.transactionNumber = po.number;
		tx.transactionTime = now;
		for (PlacementLine l : po.lines) {
			if (l.placedQuantity == null || l.placedQuantity.signum() <= 0)
				continue;
			if (po.receivingBinId != null) {
				t.addStock(po.receivingBinId, l.skuId, l.placedQuantity.negate());
				tx.movements.add(new Movement(l.id, po.receivingBinId, l.skuId, l.placedQuantity.negate(), by));
			}
			t.addStock(l.proposedBinId, l.skuId, l.placedQuantity);
			tx.movements.add(new Movement(l.id, l.proposedBinId, l.skuId, l.placedQuantity, by));
		}
		if (!tx.movements.isEmpty())
			t.transactions.add(tx);
		po.status = "CONFIRMED";
		return Wire.obj("id", po.id, "placementOrderStatus", po.status);
	}

	private static PlacementOrder order(Tenant t, String id) {
		PlacementOrder po = Data.find(t.placementOrders, x -> x.id, id);
		if (po == null)
			throw Wire.notFound("Placement order " + id);
		return po;
	}
}

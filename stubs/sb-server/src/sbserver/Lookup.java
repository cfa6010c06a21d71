/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. Tenant lookups: warehouses, staff PINs, SKU search and inventory insight (stock per bin
 * and the transactions that moved it).
 */
package sbserver;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import sbserver.Data.Bin;
import sbserver.Data.InventoryTx;
import sbserver.Data.Movement;
import sbserver.Data.Sku;
import sbserver.Data.Staff;
import sbserver.Data.Tenant;
import sbserver.Data.Warehouse;
import sbserver.SbServer.Caller;

final class Lookup {
	/** The tenant's warehouses of type NORMAL. */
	Object warehouses(Caller c) {
		List<Object> entities = new ArrayList<Object>();
		for (Warehouse w : c.tenant.warehouses)
			if ("NORMAL".equals(w.warehouseType))
				entities.add(Wire.obj("id", w.id, "name", w.name, "status", w.status, "warehouseType", w.warehouseType));
		return Wire.obj("entities", entities);
	}

	/** The staff member with this PIN, or 404. */
	Object staffPin(Caller c, JsonObject body) {
		String pin = Wire.str(body, "pinCode");
		for (Staff s : c.tenant.staff)
			if (s.pin != null && s.pin.equals(pin))
				return Wire.obj("id", s.id, "code", s.code, "firstName", s.firstName, "lastName", s.lastName);
		throw new Wire.Failure(404, "PIN_NOT_FOUND", "No staff member has this PIN");
	}

	/**
	 * SKUs by exact barcode and/or by text contained in number, name or barcode (both must
	 * hold when both are given), ordered by SKU number, one page.
	 */
	Object skuQuery(Caller c, JsonObject body) {
		String barcode = Wire.str(body, "barcode");
		String query = Wire.str(body, "query");
		String q = query == null ? null : query.trim().toLowerCase();
		List<Sku> hits = new ArrayList<Sku>();
		for (Sku s : c.tenant.skus) {
			if (barcode != null && (s.barcode == null || !s.barcode.equalsIgnoreCase(barcode.trim())))
				continue;
			if (q != null && !s.skuNumber.toLowerCase().contains(q)
					&& !(s.productName != null && s.productName.toLowerCase().contains(q))
					&& !(s.barcode != null && s.barcode.toLowerCase().contains(q)))
				continue;
			hits.add(s);
		}
		hits.sort(Comparator.comparing(s -> s.skuNumber));
		List<Object> skus = new ArrayList<Object>();
		for (Sku s : Wire.page(hits, Wire.integer(body, "startRow", 0), Wire.integer(body, "endRow", 20)))
			skus.add(Wire.obj("skuId", s.id, "skuNumber", s.skuNumber, "productName", s.productName, "barcode", s.barcode));
		return Wire.obj("skus", skus, "totalNumRows", hits.size());
	}

	/**
	 * On-hand stock of a SKU in a warehouse per bin (the context bin first), and the
	 * transactions that moved it there, newest first, optionally only those touching one bin.
	 */
	Object insight(Caller c, String warehouseId, String skuId, JsonObject body) {
		Tenant t = c.tenant;
		Warehouse w = t.warehouse(warehouseId);
		Sku s = t.sku(skuId);
		if (w == null || s == null)
			throw Wire.notFound(w == null ? "Warehouse " + warehouseId : "SKU " + skuId);
		String contextBin = Wire.str(body, "contextBinLocationId");
		String binFilter = Wire.str(body, "binLocationId");
		int startRow = Wire.integer(body, "startRow", 0), endRow = Wire.integer(body, "endRow", 25);

		BigDecimal total = BigDecimal.ZERO;
		List<Bin> stocked = new ArrayList<Bin>();
		for (Bin b : t.bins) {
			if (warehouseId.equals(t.warehouseOfBin(b.id)) && t.onHand(b.id, skuId).signum() != 0) {
				stocked.add(b);
				total = total.add(t.onHand(b.id, skuId));
			}
		}
		stocked.sort(Comparator.comparing((Bin b) -> !b.id.equals(contextBin)).thenComparing(b -> b.name));
		List<Object> bins = new ArrayList<Object>();
		for (Bin b : stocked)
			bins.add(Wire.obj("binLocationId", b.id, "binLocationName", b.name, "zoneName", t.zone(b.zoneId).name,
					"quantityOnHand", Wire.plain(t.onHand(b.id, skuId)), "locationNumber", b.name, "warehouseCode", w.id));

		List<InventoryTx> touching = new ArrayList<InventoryTx>();
		for (InventoryTx tx : t.transactions) {
			boolean sku = false, bin = binFilter == null;
			for (Movement m : tx.movements) {
				if (m.skuId.equals(skuId) && warehouseId.equals(t.warehouseOfBin(m.binId))) {
					sku = true;
					bin |= m.binId.equals(binFilter);
				}
			}
			if (sku && bin)
				touching.add(tx);
		}
		touching.sort(Comparator.comparingLong((InventoryTx tx) -> tx.transactionTime).reversed());
		List<Object> transactions = new ArrayList<Object>();
		for (InventoryTx tx : Wire.page(touching, startRow, endRow)) {
			BigDecimal in = BigDecimal.ZERO, out = BigDecimal.ZERO;
			List<Object> movements = new ArrayList<Object>();
			for (Movement m : tx.movements) {
				if (!m.skuId.equals(skuId) || !warehouseId.equals(t.warehouseOfBin(m.binId)))
					continue;
				if (m.quantity.signum() > 0)
					in = in.add(m.quantity);
				else
					out = out.add(m.quantity.negate());
				Bin b = t.bin(m.binId);
				movements.add(Wire.obj("lineId", m.lineId, "binLocationId", b.id, "binLocationName", b.name,
						"zoneName", t.zone(b.zoneId).name, "quantity", Wire.plain(m.quantity), "transactionBy", m.by));
			}
			transactions.add(Wire.obj("id", tx.id, "documentId", tx.documentId, "transactionType", tx.transactionType,
					"transactionNumber", tx.transactionNumber, "transactionTime", tx.transactionTime, "quantityIn",
					Wire.plain(in), "quantityOut", Wire.plain(out), "movements", movements));
		}
		return Wire.obj("warehouseName", w.name, "skuNumber", s.skuNumber, "productName", s.productName, "uomCode",
				s.uomCode, "quantityOnHand", Wire.plain(total), "bins", bins, "transactions", transactions, "hasMore",
				touching.size() > endRow);
	}
}

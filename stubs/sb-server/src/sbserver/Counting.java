/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. Inventory counting: task queries, the blind-count view of a task, saved and scanned
 * counts, unexpected SKUs, empty bins and confirmation (which sets stock to what was counted).
 */
package sbserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import sbserver.Data.Bin;
import sbserver.Data.CountBin;
import sbserver.Data.CountLine;
import sbserver.Data.CountTask;
import sbserver.Data.InventoryTx;
import sbserver.Data.Movement;
import sbserver.Data.Sku;
import sbserver.Data.Staff;
import sbserver.Data.Tenant;
import sbserver.SbServer.Caller;

final class Counting {
	private int unresolvedCounter;

	/**
	 * Tasks filtered by status, warehouse and assignee, newest first, one page. A task in a
	 * STORE zone (a shop floor) is a store count.
	 */
	Object query(Caller c, JsonObject body) {
		Tenant t = c.tenant;
		JsonObject criteria = Wire.object(body, "criteria");
		List<String> statuses = Wire.strings(criteria, "status", "statuses");
		List<String> warehouseIds = Wire.strings(criteria, "warehouseId");
		List<String> assignees = Wire.strings(criteria, "assignedUserId");
		List<CountTask> hits = new ArrayList<CountTask>();
		for (CountTask task : t.countTasks) {
			if ((statuses == null || statuses.contains(task.status))
					&& (warehouseIds == null || warehouseIds.contains(task.warehouseId))
					&& (assignees == null || assignees.contains(task.assignedUserId)))
				hits.add(task);
		}
		hits.sort(Comparator.comparingLong((CountTask task) -> task.createdTime).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (CountTask task : Wire.page(hits, Wire.integer(body, "startRow", 0), Wire.integer(body, "endRow", 500))) {
			Staff assignee = task.assignedUserId.isEmpty() ? null : t.staffMember(task.assignedUserId);
			int[] n = counts(task);
			Data.Warehouse w = t.warehouse(task.warehouseId);
			rows.add(Wire.obj("id", task.id, "inventoryCountId", task.inventoryCountId, "inventoryCountNumber",
					task.inventoryCountNumber, "countName", task.countName, "countStatus", task.countStatus,
					"warehouseId", w.id, "warehouseName", w.name, "warehouseZoneName", t.zone(task.zoneId).name,
					"taskNumber", task.taskNumber, "status", task.status, "assignedUserId", task.assignedUserId,
					"assignedUserCode", assignee == null || assignee.code == null ? "" : assignee.code,
					"assignedUserName", assignee == null ? "" : assignee.displayName(), "pendingBins", n[2],
					"createdTime", task.createdTime, "totalRows", n[0], "countedRows", n[1], "pendingRows",
					n[0] - n[1], "flaggedForRecount", recountMode(task), "warehouseType",
					"STORE".equals(t.zone(task.zoneId).type) ? "STORE" : w.warehouseType));
		}
		return Wire.obj("rows", rows, "totalNumRows", hits.size());
	}

	/** Bins and lines without any expected quantity. */
	Object forCounting(Caller c, String taskId) {
		Tenant t = c.tenant;
		CountTask task = task(t, taskId);
		int[] n = counts(task);
		List<Object> bins = new ArrayList<Object>();
		for (CountBin cb : task.bins) {
			Bin b = t.bin(cb.binId);
			bins.add(Wire.obj("id", cb.id, "binLocationId", b.id, "status", binStatus(task, cb), "binLocationName",
					b.name, "warehouseZoneName", t.zone(b.zoneId).name, "skuPolicy", b.skuPolicy));
		}
		List<Object> lines = new ArrayList<Object>();
		for (CountLine l : task.lines)
			lines.add(lineJson(t, l));
		return Wire.obj("task",
				Wire.obj("id", task.id, "inventoryCountId", task.inventoryCountId, "taskNumber", task.taskNumber,
						"progress", n[1] + "/" + n[0]),
				"bins", bins, "lines", lines, "pendingBinCount", n[2]);
	}

	/** Sets counted quantities (absolute). */
	Object save(Caller c, JsonObject body) {
		CountTask task = editableTask(c.tenant, Wire.requiredStr(body, "inventoryCountTaskId"));
		List<Object[]> changes = new ArrayList<Object[]>();
		for (JsonElement e : Wire.array(body, "updates")) {
			JsonObject u = e.getAsJsonObject();
			CountLine l = line(task, Wire.requiredStr(u, "lineId"));
			BigDecimal q = Wire.decimal(u, "countedQuantity");
			if (q != null && q.signum() < 0)
				throw Wire.conflict("Counted quantity cannot be negative");
			changes.add(new Object[] { l, q });
		}
		for (Object[] ch : changes) {
			((CountLine) ch[0]).countedQuantity = (BigDecimal) ch[1];
			((CountLine) ch[0]).countedByUserId = Wire.str(body, "countedByUserId");
		}
		started(task);
		return Wire.obj("updatedLines", changes.size());
	}

	/**
	 * A scanned product barcode in a bin adds one to its line; a known SKU not yet in the bin
	 * gets an unexpected line; anything else is kept as an unresolved scan.
	 */
	Object scan(Caller c, JsonObject body) {
		Tenant t = c.tenant;
		CountTask task = editableTask(t, Wire.requiredStr(body, "inventoryCountTaskId"));
		CountBin cb = taskBin(task, Wire.requiredStr(body, "binLocationId"));
		String barcode = Wire.requiredStr(body, "barcode").trim();
		String by = Wire.str(body, "countedByUserId");
		CountLine hit = null;
		for (CountLine l : task.lines) {
			Sku s = t.sku(l.skuId);
			if (l.binId.equals(cb.binId) && s.barcode != null && s.barcode.equalsIgnoreCase(barcode))
				hit = l;
		}
		Sku sku = t.skuByBarcode(barcode);
		if (hit == null && sku != null && !singleTaken(t, task, cb.binId, sku.id))
			hit = newLine(task, cb.binId, sku.id, BigDecimal.ZERO);
		List<Object> results = new ArrayList<Object>();
		if (hit == null) {
			results.add(Wire.obj("type", "unresolvedScan", "id", "us-" + (++unresolvedCounter), "barcode", barcode));
		} else {
			hit.countedQuantity = (hit.countedQuantity == null ? BigDecimal.ZERO : hit.countedQuantity).add(BigDecimal.ONE);
			hit.countedByUserId = by;
			Map<String, Object> r = Wire.obj("type", "line");
			r.putAll(lineJson(t, hit));
			results.add(r);
			started(task);
		}
		return Wire.obj("results", results);
	}

	/** Adds a counted SKU to a bin; 409 when a single-SKU bin already holds another SKU. */
	Object add(Caller c, JsonObject body) {
		Tenant t = c.tenant;
		CountTask task = editableTask(t, Wire.requiredStr(body, "inventoryCountTaskId"));
		CountBin cb = taskBin(task, Wire.requiredStr(body, "binLocationId"));
		Sku sku = t.sku(Wire.requiredStr(body, "skuId"));
		BigDecimal q = Wire.decimal(body, "countedQuantity");
		if (sku == null)
			throw Wire.notFound("SKU");
		if (q == null || q.signum() < 0)
			throw Wire.conflict("Counted quantity must be 0 or more");
		if (singleTaken(t, task, cb.binId, sku.id))
			throw Wire.conflict("Bin " + t.bin(cb.binId).name + " holds one SKU only");
		CountLine l = null;
		for (CountLine candidate : task.lines)
			if (candidate.binId.equals(cb.binId) && candidate.skuId.equals(sku.id))
				l = candidate;
		if (l == null)
			l = newLine(task, cb.binId, sku.id, BigDecimal.ZERO);
		l.countedQuantity = (l.countedQuantity == null ? BigDecimal.ZERO : l.countedQuantity).add(q);
		l.countedByUserId = Wire.str(body, "countedByUserId");
		started(task);
		return Wire.obj("id", l.id);
	}

	/** Marks a bin without lines as counted (empty). */
	Object completeBin(Caller c, JsonObject body) {
		String id = Wire.requiredStr(body, "inventoryCountTaskBinId");
		for (CountTask task : c.tenant.countTasks) {
			for (CountBin cb : task.bins) {
				if (!cb.id.equals(id))
					continue;
				editableTask(c.tenant, task.id);
				for (CountLine l : task.lines)
					if (l.binId.equals(cb.binId))
						throw Wire.conflict("Bin has lines; count them instead");
				cb.completed = true;
				started(task);
				return Wire.obj("id", cb.id, "status", "COUNTED");
			}
		}
		throw Wire.notFound("Task bin " + id);
	}

	/**
	 * Every line counted (in recount mode: every flagged line) and every empty bin completed;
	 * then the counted quantities become the stock, as one INVENTORY_COUNTING transaction.
	 */
	Object confirm(Caller c, JsonObject body) {
		Tenant t = c.tenant;
		CountTask task = editableTask(t, Wire.requiredStr(body, "inventoryCountTaskId"));
		boolean recount = recountMode(task);
		for (CountLine l : task.lines)
			if (l.countedQuantity == null && (!recount || l.flaggedForRecount))
				throw Wire.conflict("Not every line is counted");
		if (!recount)
			for (CountBin cb : task.bins)
				if (!"COUNTED".equals(binStatus(task, cb)))
					throw Wire.conflict("Bin " + t.bin(cb.binId).name + " is not counted");
		long now = System.currentTimeMillis();
		String by = t.staffName(Wire.str(body, "confirmedByUserId"), c.userCode);
		InventoryTx tx = new InventoryTx();
		tx.id = "tx-" + task.id + "-" + now;
		tx.documentId = task.id;
		tx.transactionType = "INVENTORY_COUNTING";
		tx.transactionNumber = task.inventoryCountNumber + "/" + task.taskNumber;
		tx.transactionTime = now;
		for (CountBin cb : task.bins) {
			for (Sku s : t.skus) {
				CountLine found = null;
				for (CountLine l : task.lines)
					if (l.binId.equals(cb.binId) && l.skuId.equals(s.id))
						found = l;
				// A SKU without a line in a fully counted bin was not found there: it counts as 0.
				if (found == null ? recount : found.countedQuantity == null)
					continue;
				BigDecimal counted = found == null ? BigDecimal.ZERO : found.countedQuantity;
				BigDecimal diff = counted.subtract(t.onHand(cb.binId, s.id));
				if (diff.signum() != 0) {
					t.addStock(cb.binId, s.id, diff);
					tx.movements.add(new Movement(found == null ? cb.id : found.id, cb.binId, s.id, diff, by));
				}
			}
		}
		if (!tx.movements.isEmpty())
			t.transactions.add(tx);
		for (CountLine l : task.lines)
			l.flaggedForRecount = false;
		task.status = "CONFIRMED";
		return Wire.obj("id", task.id, "status", task.status);
	}

	private static CountTask task(Tenant t, String id) {
		CountTask task = Data.find(t.countTasks, x -> x.id, id);
		if (task == null)
			throw Wire.notFound("Count task " + id);
		return task;
	}

	private static CountTask editableTask(Tenant t, String id) {
		CountTask task = task(t, id);
		if ("CONFIRMED".equals(task.status) || "APPROVED".equals(task.status))
			throw Wire.conflict("Task " + task.taskNumber + " is " + task.status);
		return task;
	}

	private static void started(CountTask task) {
		if ("PLANNED".equals(task.status))
			task.status = "ONGOING";
	}

	private static CountBin taskBin(CountTask task, String binId) {
		for (CountBin cb : task.bins)
			if (cb.binId.equals(binId))
				return cb;
		throw Wire.notFound("Bin " + binId + " in task " + task.taskNumber);
	}

	private static CountLine line(CountTask task, String lineId) {
		CountLine l = Data.find(task.lines, x -> x.id, lineId);
		if (l == null)
			throw Wire.notFound("Count line " + lineId);
		return l;
	}

	private static CountLine newLine(CountTask task, String binId, String skuId, BigDecimal q) {
		CountLine l = new CountLine();
		l.id = task.id + "-" + binId + "-" + skuId;
		l.binId = binId;
		l.skuId = skuId;
		l.countedQuantity = q;
		l.isUnexpected = true;
		task.lines.add(l);
		return l;
	}

	/** True when the bin holds one SKU only and already has a line for another SKU. */
	private static boolean singleTaken(Tenant t, CountTask task, String binId, String skuId) {
		if (!"SINGLE".equals(t.bin(binId).skuPolicy))
			return false;
		for (CountLine l : task.lines)
			if (l.binId.equals(binId) && !l.skuId.equals(skuId))
				return true;
		return false;
	}

	private static boolean recountMode(CountTask task) {
		for (CountLine l : task.lines)
			if (l.flaggedForRecount)
				return true;
		return false;
	}

	private static String binStatus(CountTask task, CountBin cb) {
		boolean any = false;
		for (CountLine l : task.lines) {
			if (l.binId.equals(cb.binId)) {
				any = true;
				if (l.countedQuantity == null)
					return "PENDING";
			}
		}
		return any || cb.completed ? "COUNTED" : "PENDING";
	}

	/** {total rows, counted rows, pending bins}: rows are lines plus bins without lines. */
	private static int[] counts(CountTask task) {
		int total = 0, counted = 0, pendingBins = 0;
		for (CountLine l : task.lines) {
			total++;
			if (l.countedQuantity != null)
				counted++;
		}
		for (CountBin cb : task.bins) {
			boolean empty = true;
			for (CountLine l : task.lines)
				empty &= !l.binId.equals(cb.binId);
			if (empty) {
				total++;
				if (cb.completed)
					counted++;
			}
			if (!"COUNTED".equals(binStatus(task, cb)))
				pendingBins++;
		}
		return new int[] { total, counted, pendingBins };
	}

	private static Map<String, Object> lineJson(Tenant t, CountLine l) {
		Sku s = t.sku(l.skuId);
		return Wire.obj("id", l.id, "binLocationId", l.binId, "skuId", s.id, "skuNumber", s.skuNumber, "skuBarcode",
				s.barcode, "productName", s.productName, "countedQuantity", Wire.plain(l.countedQuantity),
				"isUnexpected", l.isUnexpected, "flaggedForRecount", l.flaggedForRecount, "note", l.note,
				"recountHistory", l.recountHistory);
	}
}

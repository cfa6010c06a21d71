/*
 * Stand-in for the ERP ("SB") back-end server, which cannot be had, so that the app can be run and
 * tested. The in-memory state: the seed file's shape, read with Gson, plus the state that calls
 * change (assignments, picked, counted and placed quantities, stock and its transactions).
 */
package sbserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class Data {
	private Data() {
	}

	static final class Seed {
		List<Tenant> tenants;
		/** Passphrases handed out to the first registering devices, each mapped to a tenant. */
		List<PresetBoarding> boardings;
	}

	static final class PresetBoarding {
		String passphrase, tenantId, userCode, warehouseId;
		/** Given for a device that is boarded from the start, such as the app's demo device. */
		JsonObject publicKey;
		transient boolean handedOut;
	}

	static final class Tenant {
		String id, name, appScope, defaultWarehouseId;
		List<Warehouse> warehouses;
		List<Zone> zones;
		List<Bin> bins;
		List<Sku> skus;
		List<Company> companies;
		List<Customer> customers;
		List<SalesOrderType> salesOrderTypes;
		List<Campaign> campaigns;
		List<SalesOrder> salesOrders;
		List<Staff> staff;
		List<StockRow> stock;
		List<PickingBatch> pickingBatches;
		List<PickingList> pickingLists;
		List<CountTask> countTasks;
		List<PlacementOrder> placementOrders;
		List<RfidSession> rfidSessions;
		/** Earlier stock movements, oldest first, after the opening stock. */
		List<InventoryTx> history;

		/** binId -> skuId -> quantity on hand. */
		transient Map<String, Map<String, BigDecimal>> onHand;
		transient List<InventoryTx> transactions;

		Warehouse warehouse(String id) {
			return find(warehouses, x -> x.id, id);
		}

		Zone zone(String id) {
			return find(zones, x -> x.id, id);
		}

		Bin bin(String id) {
			return find(bins, x -> x.id, id);
		}

		Sku sku(String id) {
			return find(skus, x -> x.id, id);
		}

		Sku skuByBarcode(String barcode) {
			if (barcode == null)
				return null;
			for (Sku s : skus)
				if (s.barcode != null && s.barcode.equalsIgnoreCase(barcode.trim()))
					return s;
			return null;
		}

		Staff staffMember(String id) {
			return find(staff, x -> x.id, id);
		}

		Customer customer(String id) {
			return find(customers, x -> x.id, id);
		}

		SalesOrder salesOrder(String id) {
			return find(salesOrders, x -> x.id, id);
		}

		SalesOrderType salesOrderType(String id) {
			return find(salesOrderTypes, x -> x.id, id);
		}

		Campaign campaign(String id) {
			return find(campaigns, x -> x.id, id);
		}

		Company company(String id) {
			return find(companies, x -> x.id, id);
		}

		/** The warehouse a bin lies in, through its zone. */
		String warehouseOfBin(String binId) {
			Bin b = bin(binId);
			Zone z = b == null ? null : zone(b.zoneId);
			return z == null ? null : z.warehouseId;
		}

		BigDecimal onHand(String binId, String skuId) {
			Map<String, BigDecimal> bySku = onHand.get(binId);
			BigDecimal q = bySku == null ? null : bySku.get(skuId);
			return q == null ? BigDecimal.ZERO : q;
		}

		void addStock(String binId, String skuId, BigDecimal delta) {
			Map<String, BigDecimal> bySku = onHand.get(binId);
			if (bySku == null) {
				bySku = new HashMap<String, BigDecimal>();
				onHand.put(binId, bySku);
			}
			bySku.put(skuId, onHand(binId, skuId).add(delta));
		}

		/** Who a staff id names, for transaction lines: "first last", else code, else the id. */
		String staffName(String staffId, String fallback) {
			Staff s = staffId == null ? null : staffMember(staffId);
			return s == null ? fallback : s.displayName();
		}
	}

	static final class Warehouse {
		String id, name, status, warehouseType;
	}

	static final class Zone {
		String id, warehouseId, name, type, colorHex;
	}

	static final class Bin {
		String id, zoneId, name, skuPolicy;
	}

	static final class Sku {
		String id, skuNumber, productId, productName, colorId, colorName, sizeId, sizeName, sizeCode, barcode;
		String uomId, uomCode, uomName;
	}

	static final class Company {
		String id, name, number;
	}

	static final class Customer {
		String id, name, number;
	}

	static final class SalesOrderType {
		String id, name;
	}

	static final class Campaign {
		String id, code, name;
	}

	static final class SalesOrder {
		String id, number, customerId, salesOrderTypeId, campaignId;
	}

	static final class Staff {
		String id, code, firstName, lastName, pin;

		String displayName() {
			String n = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
			return !n.isEmpty() ? n : code != null ? code : id;
		}
	}

	static final class StockRow {
		String binId, skuId;
		BigDecimal quantity;
	}

	static final class PickingBatch {
		String id, number;
	}

	static final class PickingList {
		String id, number, status, companyId, batchId, modifiedBy;
		long modifiedTime;
		List<PickingLine> lines;
	}

	static final class PickingLine {
		String id, salesOrderId, salesOrderLineId, skuId, binId, zoneId, lineType;
		String productionOrderId, productionOrderNumber;
		BigDecimal quantityToPick, unitCost;
		long sortFactor;
		transient String assignedDeviceId, pickedByUserId;
		transient BigDecimal pickedQuantity;
		transient boolean confirmed;
	}

	static final class CountTask {
		String id, inventoryCountId, inventoryCountNumber, countName, countStatus, warehouseId, zoneId;
		String taskNumber, status, assignedUserId;
		long createdTime;
		/** Lines flagged for recount at start; the task's first count is then done. */
		List<RecountFlag> recountFlags;
		transient List<CountBin> bins;
		transient List<CountLine> lines;
	}

	static final class RecountFlag {
		String binId, skuId, reason;
	}

	static final class CountBin {
		String id, binId;
		boolean completed;
	}

	static final class CountLine {
		String id, binId, skuId, note, countedByUserId;
		BigDecimal countedQuantity;
		boolean isUnexpected, flaggedForRecount;
		List<Map<String, Object>> recountHistory = new ArrayList<Map<String, Object>>();
	}

	static final class PlacementOrder {
		String id, number, status, warehouseId, zoneId, receivingBinId, createdDate, createdBy;
		List<PlacementLine> lines;
	}

	static final class PlacementLine {
		String id, skuId, proposedBinId;
		BigDecimal quantityToPlace;
		transient BigDecimal placedQuantity;
		transient String placedByUserId;
	}

	static final class RfidSession {
		String id, status, sourceType, sourceNumber, sourceName, warehouseId, readSetId;
		int maxDevices;
		long linesVersion;
		List<RfidLine> lines;
		transient Set<String> epcs;
		/** The devices joined; the seed may give devices that joined elsewhere. */
		Set<String> devices;
	}

	static final class RfidLine {
		String skuId;
		BigDecimal quantityToReceive;
	}

	static final class InventoryTx {
		String id, documentId, transactionType, transactionNumber;
		long transactionTime;
		List<Movement> movements = new ArrayList<Movement>();
	}

	static final class Movement {
		String lineId, binId, skuId, by;
		BigDecimal quantity;

		Movement(String lineId, String binId, String skuId, BigDecimal quantity, String by) {
			this.lineId = lineId;
			this.binId = binId;
			this.skuId = skuId;
			this.quantity = quantity;
			this.by = by;
		}
	}

	/** Reads the seed file and fills in what the seed leaves to computation. */
	static Seed load(Path path, long now) throws IOException {
		Seed seed;
		try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			seed = Wire.GSON.fromJson(r, Seed.class);
		}
		if (seed.boardings == null)
			seed.boardings = new ArrayList<PresetBoarding>();
		for (Tenant t : seed.tenants)
			prepare(t, now);
		return seed;
	}

	/** The first element whose key is the value, or null. */
	static <T> T find(List<T> list, Function<T, String> key, String value) {
		for (T x : list)
			if (key.apply(x).equals(value))
				return x;
		return null;
	}

	private static <T> List<T> orEmpty(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}

	private static void prepare(Tenant t, long now) {
		t.warehouses = orEmpty(t.warehouses);
		t.zones = orEmpty(t.zones);
		t.bins = orEmpty(t.bins);
		t.skus = orEmpty(t.skus);
		t.companies = orEmpty(t.companies);
		t.customers = orEmpty(t.customers);
		t.salesOrderTypes = orEmpty(t.salesOrderTypes);
		t.campaigns = orEmpty(t.campaigns);
		t.salesOrders = orEmpty(t.salesOrders);
		t.staff = orEmpty(t.staff);
		t.stock = orEmpty(t.stock);
		t.pickingBatches = orEmpty(t.pickingBatches);
		t.pickingLists = orEmpty(t.pickingLists);
		t.countTasks = orEmpty(t.countTasks);
		t.placementOrders = orEmpty(t.placementOrders);
		t.rfidSessions = orEmpty(t.rfidSessions);

		// Opening stock, and one GENESIS transaction per warehouse that brought it in.
		t.onHand = new HashMap<String, Map<String, BigDecimal>>();
		t.transactions = new ArrayList<InventoryTx>();
		Map<String, InventoryTx> genesis = new HashMap<String, InventoryTx>();
		for (StockRow row : t.stock) {
			t.addStock(row.binId, row.skuId, row.quantity);
			String wh = t.warehouseOfBin(row.binId);
			InventoryTx tx = genesis.get(wh);
			if (tx == null) {
				tx = new InventoryTx();
				tx.id = "tx-genesis-" + wh;
				tx.documentId = "genesis-" + wh;
				tx.transactionType = "GENESIS";
				tx.transactionNumber = "OPENING-" + wh;
				tx.transactionTime = now - 86_400_000L;
				genesis.put(wh, tx);
				t.transactions.add(tx);
			}
			tx.movements.add(new Movement(tx.id + "-" + tx.movements.size(), row.binId, row.skuId, row.quantity, "seed"));
		}
		// The earlier movements, a minute apart after the opening stock.
		for (InventoryTx tx : orEmpty(t.history)) {
			tx.transactionTime = now - 86_400_000L + 60_000L * t.transactions.size();
			for (int i = 0; i < tx.movements.size(); i++) {
				Movement m = tx.movements.get(i);
				m.lineId = tx.id + "-" + i;
				m.by = "seed";
				t.addStock(m.binId, m.skuId, m.quantity);
			}
			t.transactions.add(tx);
		}

		for (PickingList pl : t.pickingLists) {
			pl.lines = orEmpty(pl.lines);
			for (PickingLine line : pl.lines) {
				if (line.zoneId == null && line.binId != null)
					line.zoneId = t.bin(line.binId).zoneId;
				if (line.lineType == null)
					line.lineType = "INVENTORY_TRACKED";
				if (line.unitCost == null)
					line.unitCost = BigDecimal.ZERO;
			}
		}

		// A count task covers every bin of its zone; its lines are the SKUs on hand there now.
		for (CountTask task : t.countTasks) {
			task.bins = new ArrayList<CountBin>();
			task.lines = new ArrayList<CountLine>();
			if (task.assignedUserId == null)
				task.assignedUserId = "";
			for (Bin b : t.bins) {
				if (!b.zoneId.equals(task.zoneId))
					continue;
				CountBin cb = new CountBin();
				cb.id = task.id + "-" + b.id;
				cb.binId = b.id;
				task.bins.add(cb);
				for (Sku s : t.skus) {
					if (t.onHand(b.id, s.id).signum() == 0)
						continue;
					CountLine line = new CountLine();
					line.id = task.id + "-" + b.id + "-" + s.id;
					line.binId = b.id;
					line.skuId = s.id;
					task.lines.add(line);
				}
			}
			// A task with recount flags has had its first count: the other lines read as counted.
			for (RecountFlag flag : orEmpty(task.recountFlags)) {
				for (CountLine line : task.lines) {
					if (line.binId.equals(flag.binId) && line.skuId.equals(flag.skuId)) {
						line.flaggedForRecount = true;
						line.countedQuantity = null;
						line.recountHistory.add(Wire.obj("attemptNo", 1, "flagReason", flag.reason));
					} else if (!line.flaggedForRecount) {
						line.countedQuantity = t.onHand(line.binId, line.skuId);
					}
				}
			}
		}

		for (PlacementOrder po : t.placementOrders)
			po.lines = orEmpty(po.lines);

		for (RfidSession s : t.rfidSessions) {
			s.lines = orEmpty(s.lines);
			s.epcs = new LinkedHashSet<String>();
			s.devices = s.devices == null ? new HashSet<String>() : new HashSet<String>(s.devices);
			if (s.readSetId == null)
				s.readSetId = "rs-" + s.id.substring(0, 8) + "-1";
		}
	}
}

/*
 * Turns an XML request into an Operation bound to a cached ticket. The string form of interpret
 * reads the root element's attributes into a map and uses it to fetch or create the ticket through
 * the cache. It loads those values into the ticket, then adds or removes one element for each
 * child. The ticket form fills in a missing ticket key, builds the Operation from the status, and
 * saves the ticket. For a ticket that starts a transaction, it first starts limit fetching, fills
 * in prices and clears redeemed items.
 */
package engine.interpreter

import cache.CacheDataManager
import cache.Configuration
import catalog.CatalogBase
import catalog.Ticket
import engine.operation.Operation
import groovy.json.JsonOutput
import groovy.transform.PackageScope
import groovy.transform.ToString
import groovy.util.slurpersupport.GPathResult
import groovy.util.slurpersupport.NodeChild
import java.util.logging.Level
import javax.xml.XMLConstants
import java.util.logging.Logger
import maps.MapBase
import prices.PriceListManager
import redeem.CatalogRedeemList
import transactions.ProcessorAsyncBlackList

@ToString
class RequestInterpreter {
	/**
	 * Set by both getTicket and saveTicket, so it holds whichever of the two ran last.
	 */
	Ticket lastTicket
	private final static transient Logger log = Logger.getLogger(RequestInterpreter.class.getCanonicalName())

	RequestInterpreter() {
	}

	Ticket getTicket(Map<String, String> msg, boolean initTck) {
		lastTicket = CacheDataManager.getTicket(msg, initTck)
		return lastTicket
	}

	void saveTicket(Ticket ticket) {
		lastTicket = ticket
		CacheDataManager.saveTicket(ticket.getKeyTicket(), ticket)
	}

	Operation interpret(final String msgText) {
		if (!msgText) {
			return null
		}
		XmlSlurper slurper = new XmlSlurper()
		// External general and parameter entities and external DTD loading are switched off before
		// any text is parsed.
		slurper.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
		slurper.setFeature("http://xml.org/sax/features/external-general-entities", false)
		slurper.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
		slurper.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
		GPathResult msg = slurper.parseText(msgText)
		Map<String, String> args = nodeChild2Map(msg as NodeChild)
		boolean initTck = args['init-tck']?.toBoolean() ?: false
		Ticket ticket = getTicket(args, initTck)
		ticket.loadValues(args)
		msg.children().each { actionObj ->
			Map<String, String> attrs = nodeChild2Map(actionObj as NodeChild)
			// A child name such as "item-void" gives element "item" and operation "void", which
			// removes that seq. Any other suffix, such as "item-add", or none adds the element with
			// all of the child's attributes.
			def elementAndOperation = (actionObj as GPathResult).name().split('-')
			def (String element, String operation) = [elementAndOperation[0], elementAndOperation.size() > 1 ? elementAndOperation[1] : null]
			Integer seq = attrs['seq'].toInteger()
			if (operation == 'void') {
				ticket.removeElement(element, seq)
			} else {
				ticket.addElement(element, seq, attrs)
			}
		}
		// A missing or empty status falls back to "sale". Any other status is lowercased before it
		// selects the Operation.
		String status = args['status'] ? args['status'].toLowerCase() : 'sale'
		boolean evaluate = (args.get('evaluate', 'false')).toBoolean()
		return interpret(ticket, status, evaluate, initTck)
	}

	Operation interpret(Ticket ticket, String status, boolean evaluate, boolean initTck) {
		if (log.isLoggable(Level.INFO)) log.info("-->evaluate: " + status)
		if (!ticket) {
			return null
		}
		String keyTicket = ticket.getKeyTicket()
		// If the ticket has no key, the cache is queried with its own values to borrow keyTicket
		// and keyMap. Every element then runs afterLoadValues once those keys are set.
		if (keyTicket == null || keyTicket.size() <= 0) {
			Map msg = ticket.getValuesAsMap()
			Ticket lt = getTicket(msg, initTck)
			ticket.keyTicket = lt.getKeyTicket()
			ticket.keyMap = lt.getKeyMap()
			List<CatalogBase> allElements = ticket.getAllElements()
			if (allElements != null) allElements.each {CatalogBase element -> element.afterLoadValues() }
		}
		if (log.isLoggable(Level.FINE)) {
			try {
				// Any failure while serializing to JSON is swallowed, so FINE logging cannot
				// interrupt processing.
				if (log.isLoggable(Level.FINE)) log.fine("esvr:processed ticket:" + JsonOutput.prettyPrint(JsonOutput.toJson(ticket)))
			} catch (Throwable t) {
				// a ticket that cannot be logged is ignored
			}
		}
		Operation ret = Operation.makeOperationFromStatus(status)
		ret.setTicket(ticket)
		//If ticket is to init transaction init limits
		initializeLimits(ticket, initTck)
		//add price values to ticket
		if (initTck && !Configuration.isIsPricesDisabled()) {
			//insert detailed price list
			PriceListManager.getInstance().fillPriceListTicket(ticket, true)
		}
		if (initTck) {
			//clear the redeemed items of the ticket
			CatalogRedeemList catalogRedeemList = CacheDataManager.getCatalogRedeemBuffer().get(ticket.getKeyTicket())
			HashMap items
			// Assignment inside the condition. The redeemed map stored under this ticket key is
			// emptied in place, and nothing happens if the list or its items are absent.
			if (catalogRedeemList && (items = catalogRedeemList.getItems()) != null) {
				items.clear()
			}
		}
		saveTicket(ticket)
		if (log.isLoggable(Level.INFO)) log.info("-->evaluate: " + status)
		return ret
	}

	@PackageScope
	static Map<String, String> nodeChild2Map(NodeChild node) {
		LinkedHashMap<String, String> map = [:]
		// Attribute names and values are stored as strings. LinkedHashMap keeps the document's
		// attribute order.
		node.attributes().each { Map.Entry entry -> return map[entry.getKey() as String] = entry.getValue() as String }
		return map
	}

	void initializeLimits(Ticket ticket, boolean initTck) {
		if (initTck && !Configuration.isIsLoyaltyDisabled()) {
			MapBase ticketMap = null
			// A ticket with a map version reads its map from the maps cache by key. Otherwise the
			// active map for that key is used.
			if (ticket.getMapVersion()) {
				ticketMap = (MapBase) CacheDataManager.getMaps().get(ticket.getKeyMap())
			} else {
				ticketMap = CacheDataManager.getActive(ticket.getKeyMap())
			}
			List benefits = ticketMap?.getPromotions()*.benefits?.flatten()
			// True only if some benefit of any promotion has a limit and a non-empty benefit
			// number. A missing map yields null and skips fetching.
			Boolean hasLimitedBenefit = benefits != null ? benefits.any { it.isHasLimit() && it.getBenefitNumber() != '' } : null
			if (hasLimitedBenefit) {
				// In sync mode the processor runs on the caller's thread before pricing and
				// saving. Otherwise interpret continues without waiting for it.
				if (Configuration.isFetchLimitsSync()) {
					ProcessorAsyncBlackList list = new ProcessorAsyncBlackList()
					list.ticket = ticket
					list.run()
				} else
					Thread.start {
						ProcessorAsyncBlackList list = new ProcessorAsyncBlackList()
						list.ticket = ticket
						list.run()
					}
			}
		}
	}
}

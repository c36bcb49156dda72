/*
 * Runs the promotion engine on a map file and a request file, as its caller does: generates the
 * map's source, compiles and caches the map under the map file's name, reads the request into an
 * Operation and evaluates the ticket with the map's steps.
 * Usage: run.groovy map.xml request.xml
 */
import cache.CacheDataManager
import engine.interpreter.MapInterpreter
import engine.interpreter.RequestInterpreter
import engine.operation.Operation
import engine.response.OptionalApply
import maps.MapBase

import javax.xml.parsers.DocumentBuilderFactory

File mapFile = new File(args[0])
MapInterpreter interpreter = new MapInterpreter(mapFile, mapFile.name - '.xml')
String mapCode = interpreter.buildClassCode(DocumentBuilderFactory.newInstance().newDocumentBuilder())
GroovyClassLoader loader = new GroovyClassLoader(getClass().classLoader)
interpreter.promotionConditionBaseInterpreters.each { loader.parseClass(it.getGroovyCode()) }
interpreter.buildClassCode2().each { loader.parseClass(it) }
MapBase map = (MapBase) loader.parseClass(mapCode).newInstance()
CacheDataManager.getMaps().put(map.key, map)

Operation operation = new RequestInterpreter().interpret(new File(args[1]).text)
println "Operation: ${operation}"
operation.ticket.items.values().each { println "  item ${it.sequence} ${it.code} qty ${it.qty} xprice ${it.xprice}" }

List<OptionalApply> applies = [new OptionalApply(ticket: operation.ticket)]
map.steps.each { applies = it.function.evaluate(applies) }
applies[0].promotionApplies.each { pa ->
    println "Promotion ${pa.promotionBase.nro} ${pa.promotionBase.name}: ${pa.benefitAppliedElements.collect { "seq ${it.seq} value ${it.value}" }.join(', ')}"
}

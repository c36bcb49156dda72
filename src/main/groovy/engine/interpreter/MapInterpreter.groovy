/*
 * Turns an XML promotion map into Groovy source text. buildClassCode parses the file and asks
 * InterpreterManager for an interpreter for each promotion, condition base and evaluation step. It
 * then fills the map template with the generated constructor calls, step methods and step
 * registrations. Promotions are split into parts of at most maxParts, each kept as declarations
 * plus one creation method in two parallel lists. buildClassCode2 reads those lists, so it must
 * run after buildClassCode on the same instance, and emits one extension class per part.
 */
package engine.interpreter

import cache.Configuration
import groovy.transform.CompileStatic
import helpers.ExceptionHelper
import groovy.util.slurpersupport.NodeChild
import groovy.util.slurpersupport.NodeChildren
import groovy.xml.XmlUtil
import java.util.logging.Level
import java.util.logging.Logger
import javax.xml.parsers.DocumentBuilder
import org.w3c.dom.Document

/**
 * Intérprete para los Mapas de Promociones
 */
@CompileStatic
class MapInterpreter {

    File mapFile
    StringBuilder constructorBuilder
    StringBuilder promotionFactoryBuilder
    StringBuilder methodsBuilder
    StringBuilder methodsStepBuilder
    StringBuilder promotionDeclarations
    ArrayList<String> promotionDeclarationsArray
    ArrayList<String> methodsBuilderArray
    Date startDate
    Date endDate
    String key
    /**
     * Filled by buildClassCode and never cleared there, so two runs on one instance accumulate
     * interpreters from both.
     */
    List<PromotionInterpreter> promotionInterpreters = []
    List<PromotionConditionBaseInterpreter> promotionConditionBaseInterpreters = []
    static int maxParts
    static String stepMethodsTemplate
    static String stepAddTemplate

    static {
        stepMethodsTemplate = ''' 
%1\$s

%2\$s
    '''
        stepAddTemplate = 'steps.add(new Step(%1\$s )) \n        '
        maxParts = 1200
    }

    MapInterpreter(File mapFile, String key) {
        this.mapFile = mapFile
        this.key = key
        // The key becomes part of generated class names such as key_0, so only word characters are
        // accepted; a null key fails on matches before the assert.
        assert key.matches(/\w+/)
    }

    private static final transient Logger log = Logger.getLogger(MapInterpreter.class.getName())

    String buildClassCode(DocumentBuilder dBuilder) {
        try {
            constructorBuilder = new StringBuilder()
            methodsBuilderArray = new ArrayList<>()
            methodsBuilder = new StringBuilder()
            methodsStepBuilder = new StringBuilder()
            promotionFactoryBuilder = new StringBuilder()
            promotionDeclarations = new StringBuilder()
            promotionDeclarationsArray = new ArrayList<>()
            Integer promoId = 1
            LinkedHashMap<String, String> promoMap = [:]
            // The caller's DocumentBuilder parses the file, which is serialized and re-parsed with
            // XmlSlurper so that GPath navigation works on it.
            Document doc = dBuilder.parse(mapFile)
            String mapStr = XmlUtil.serialize(doc.documentElement)

            NodeChild map = new XmlSlurper().parseText(mapStr) as NodeChild

            methodsBuilder << "" << "void promotionCreation_" << promoId << "() {\n"
            constructorBuilder << "" << "promotionCreation_" << promoId << "()" << "\n"

            map['promotions']['promotion'].each { NodeChild promo ->

                // every maxParts promotions start a new creation method and a new declarations part
                if(promoId > 0 && promoId % maxParts == 0){
                    // Because promoId starts at 1, this first fires at 1200. With 2500 promotions
                    // the parts hold 1199, 1200 and 101, and the constructor calls
                    // promotionCreation_1, _1200 and _2400. The split runs before the current
                    // promotion is added, so a new part is never empty.
                    methodsBuilder << "" << '\n\t}\n'
                    constructorBuilder <<  "" << "\t\tpromotionCreation_" << promoId << "()" << "\n"
                    promotionDeclarationsArray.add(promotionDeclarations.toString())
                    promotionDeclarations = new StringBuilder()
                    methodsBuilderArray.add(methodsBuilder.toString())
                    methodsBuilder = new StringBuilder()
                    methodsBuilder << "" << "\tvoid promotionCreation_" << promoId << "() {\n"
                }

                PromotionInterpreter pi = InterpreterManager.newPromotionInterpreter(promo)
                promotionDeclarations << pi.declarationString()
                methodsBuilder << pi.initializationString()
                // Handed later to each step interpreter; a duplicate promotion name overwrites the
                // earlier entry.
                promoMap.put(pi.getName(), pi.identification())
                promotionInterpreters << pi
                promoId++
            }

            // methodsBuilder always holds at least a method header here, so the last part is
            // stored only when it received declarations; with no promotions both arrays stay
            // empty.
            if(promotionDeclarations.length() > 0 && methodsBuilder.length() > 0){
            promotionDeclarationsArray.add(promotionDeclarations.toString())
            methodsBuilder << '\n\t}\n'
            methodsBuilderArray.add(methodsBuilder.toString())
            }
            methodsBuilder << '\n\t}\n'

            def conditionBases
            if((conditionBases = map['conditionBases']['conditionBase']) != null){
                conditionBases.each { NodeChild conditionBase ->

                    PromotionConditionBaseInterpreter cbi = InterpreterManager.newConditionBaseInterpreter(conditionBase)
                    constructorBuilder << cbi.initializationString()
                    promotionConditionBaseInterpreters << cbi
                }
            }

            // Must run before methodsStepBuilder is read, since getSteps fills it as a side
            // effect.
            String strSteps = getSteps(map, promoMap)
            String stepMethodsStr = methodsStepBuilder.toString()




            // The suggest attribute falls back to "not" when missing or empty. The last argument
            // names the final part class, e.g. key_2 for three parts, or key_-1 with no
            // promotions.
            return sprintf(Configuration.getMapTemplate(), [key,
                                                            map['@start-date'].toString(),
                                                            map['@end-date'].toString(),
                                                            (map['@suggest'].toString() ?: "not"),
                                                            constructorBuilder.toString(),
                                                            stepMethodsStr,
                                                             strSteps,
                                                            map['@map-version'].toString(),
                                                            promotionFactoryBuilder.toString(),
                                                            key + "_" + (promotionDeclarationsArray.size()-1)] as Object[])

        } catch (Exception e) {
            // The raw file is logged, decoded as ISO-8859-1, and an empty string is returned
            // instead of throwing.
            if(log.isLoggable(Level.SEVERE))log.severe("Error generando mapa: ${mapFile.getText('ISO-8859-1')} \n" + ExceptionHelper.stacktrace(e))
            ""
        }
    }

    ArrayList<String> buildClassCode2(){

        ArrayList<String> result =  new ArrayList<>()
        try {
            // Part i becomes class key_i and refers to key_(i-1), with an empty reference for the
            // first part. If buildClassCode never ran, the array is null and the catch returns
            // whatever was built so far.
            for(int i = 0; i < promotionDeclarationsArray.size(); i++){
                result.add(sprintf(Configuration.getMapTemplateExt(), [key + "_" + i,
                                                                promotionDeclarationsArray[i].toString(),
                                                                i == 0 ? "" : key + "_" + (i-1),
                                                                methodsBuilderArray[i] + "\n"] as Object[])
                )
            }


            return result
        } catch (Exception e) {
            if(log.isLoggable(Level.SEVERE))log.severe("Error generando mapa: ${mapFile.getText('ISO-8859-1')} \n" + ExceptionHelper.stacktrace(e))
            result
        }
    }


    String getSteps(NodeChild map, Map<String, String> promoMap){
        StringBuilder result = new StringBuilder()
        Long id = 0L
        ((NodeChildren)map['evaluation-algorithm']['step']).collect {
            // Step ids start at 0 in document order; each step gives method code for
            // methodsStepBuilder and a registration line for the returned text.
            Tuple2 stepGenerated = addStepMethod(id, (NodeChild)it, promoMap)
            methodsStepBuilder << stepGenerated.getFirst() << "\n        "
            result << stepGenerated.getSecond()
            id++
        }

        return result.toString()
    }

    Tuple2<String, String> addStepMethod(long id, NodeChild map, Map<String, String> promoMap){

        // The list is read by position: index 0 is the Step constructor argument, and indexes 1
        // and 2 fill the two slots of stepMethodsTemplate.
        List resultStep = InterpreterManager.newStepInterpreter( map, promoMap).getAsStringList(id)

        Tuple2<String, String> result = new Tuple2(
                sprintf(stepMethodsTemplate , [resultStep.get(1),
                                               resultStep.get(2)] as Object[]
                        ),
                sprintf(stepAddTemplate ,  resultStep.get(0)))

        return result
    }
}

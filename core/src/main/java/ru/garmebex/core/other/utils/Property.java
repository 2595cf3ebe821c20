/*
 * Holds the application's settings in one shared enum instance, built the first time
 * Property.instance is used. The constructor reads a properties file from the classpath root. The
 * file is named by the propfile system property, or main.properties when that is unset. initVars
 * then lays recognised keys over the hard-coded field defaults, using typed readers that keep the
 * default when the file is absent or empty, lacks the key, or holds an unparsable integer. The
 * public constants are fixed codes, keys and separators that do not depend on the file. Callers
 * read settings through getters, and three setters can change the command settings afterwards.
 */
package ru.garmebex.core.other.utils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An enum with a single constant gives one JVM-wide instance, and the JVM runs its constructor
 * only once.
 */
public enum Property {
    instance;

    private final Logger logger = LogManager.getLogger(Property.class.getName());

    public static final String NAME = "SMC";
    public static final String VERSION = "0.9.0";
    
    /**
     * The resource the constructor loads when the propfile system property is not set.
     */
    public static final String fileNameMain= "main.properties";
    public static final String fileNameProperties= "properties.xml";
    
    public static final String fileModulePackages= "ru.garmebex.modules";
    public static final String fileExtModule= ".smcm";
    public static final String fileExtClass= ".class";
    
    
    public static final String strClassSeparator= ".";    

    
    public static final String fileDirModule= "smca";//файл с описание модуля
    public static final String fileDirModuleExtracted= "smcae";//рабочий каталог для модуля
    public static final String fileDirWebContent= "WebContent/view";//путь до файлов с расшареным контентом для вэб модулей
    public static final String fileDirWebContentClasses= "WebContent/WEB-INF/classes";//путь до jar файлов с дополнительными классами для вэб модулей
    public static final String fileDirModuleWebcls= "webcls";//souls web packeds
    public static final String fileDirModuleHtml= "html";//description html file    
    
    /**
     * Parameter-name keys. authId and device have the same text as strCmdInputVarAuthId and
     * strCmdInputVarDevice below, so a change to one side alone would make them differ.
     */
    public static final String strCheckDefaultParamsAuthId= "authId";
    public static final String strCheckDefaultParamsDevice= "device";
    public static final String strCheckDefaultParamsUseLstCfg= "useLstCfg";
    public static final String strCheckDefaultParamsMinSourceCount= "minSourceCount";
    public static final String strCheckDefaultParamsMaxSourceCount= "maxSourceCount";
    public static final String strCheckDefaultParamsUseManageCfg= "useManageCfg";
    public static final String strCheckDefaultParamsMinManageCfgCount= "minManageCfgCount";
    public static final String strCheckDefaultParamsMaxManageCfgCount= "maxManageCfgCount";
    public static final String strCheckDefaultParamsUseChainedCfg= "useChainedCfg";
    public static final String strCheckDefaultParamsMinChainedCfgCount= "minChainedCfgCount";
    public static final String strCheckDefaultParamsMaxChainedCfgCount= "maxChainedCfgCount";
        
        
    public static final String strDelimeterDefault= " ";//common separator
    public static final String strDelimeterDash= "-";//common separator
    public static final String strDelimeterCmd= ";";//command separator
    public static final String strDelimeterEqually= "=";//variable separator    
    public static final String strDelimeterCollecionStart= "[";//collection input paramter
    public static final String strDelimeterCollecionStop= "]";//collection input paramter
    public static final String strDelimeterComma= ",";//collection separator
    public static final String strDelimeterCmdImbeddedCollecionValues= ":";//vars separator
    public static final String strDelimeterCmdSufixVirtualId= "$";
    
    
    
    
    /**
     * Variable-type codes are compared as plain ints. No constant in this group has the value 7,
     * so a stored 7 matches none of them.
     */
    public static final int intTypeVariableInteger= 1;
    public static final int intTypeVariableLong= 2;
    public static final int intTypeVariableFloat= 3;
    public static final int intTypeVariableDouble= 4;
    public static final int intTypeVariableString= 5;
    public static final int intTypeVariableBoolean= 6;
    public static final int intTypeVariableList= 8;
    public static final int intTypeVariableMap= 9;    
    public static final int intTypeVariableExpandString= 10;

    
    

    public static final int intAothLoginStringNumberOne=1;
    public static final int intAothLoginStringNumberTwo=2;
    public static final int intAothLoginStringNumberThree=3;
    public static final int intAothLoginStringNumberFour=4;
    public static final int intAothLoginStringNumberFive=5;
    
    
    public static final int  intModuleDefaultValueInputSize=100;
    public static final int  intModuleDefaultValueInputTextareaColumns=100;
    public static final int  intModuleDefaultValueInputTextareaRows=5;
    public static final int  intModuleDefaultValueInputTextareaMinimumStrSize=10;
    public static final String strWebIDModuleDefaultValue="MDV";
    
    public static final String strDBAppAdminLogin="admin";
    public static final String strDBAppAdminRole="Admins";
    public static final String strDBAppAdminPass="pass";
    public static final String strDBAppContainerName="Main";
    
    
    /**
     * Module type codes run from 1 to 6, one value each.
     */
    public static final int intModuleTypeHandler=1;
    public static final int intModuleTypeChecker=2;
    public static final int intModuleTypeAction=3;
    public static final int intModuleTypeManagement=4;     
    public static final int intModuleTypeChain=5;        
    public static final int intModuleTypeView=6;    
    
    /**
     * The two count limits are positive, while the get-data type codes are 0, -1, -2 and -3, so
     * the limits never collide with those codes.
     */
    public static final int intDataDefaultValueGet=  10;
    public static final int intDataMaxValueGet=  1000;
    public static final int intGetDataTypeAll=  -3;
    public static final int intGetDataTypeLastAlways=  -2;
    public static final int intGetDataTypeLast=  -1;
    public static final int intGetDataTypeStandard= 0;    
    
    
    // CMD actions
    public static final int intCmdCreateHandler= 3; 
    /**
     * Command action codes in this group run from 3 to 9. None uses 1 or 2.
     */
    public static final int intCmdCreateChecker= 4; 
    public static final int intCmdCreateAction= 5; 
    public static final int intCmdUpdateHandler= 6;
    public static final int intCmdUpdateChecker= 7; 
    public static final int intCmdUpdateAction= 8; 
    public static final int intCmdDeleteCfg= 9; 
    
        
    public static final String strCmdTypeSc= "sc";
    public static final String strCmdTypeChain= "chain";
    public static final String strCmdTypeSettings= "settings";
    public static final String strCmdTypeDevice= "device";
    public static final String strCmdTypeAuth= "auth";
    public static final String strCmdTypeModuleCfg= "modulecfg";
    public static final String strCmdTypeActionCfg= "actioncfg";
    public static final String strCmdTypeCheckerCfg= "checkercfg";
    public static final String strCmdTypeHandlerCfg= "handlercfg";
    public static final String strCmdTypeManagementCfg= "managementcfg"; 
    public static final String strCmdTypeChainCfg= "chaincfg";    
    public static final String strCmdTypeTriggerCfg= "triggercfg";    
    public static final String strCmdTypeData= "data";
    
    
    public static final String strCmdActionGet= "get";
    public static final String strCmdActionCreate= "create";
    public static final String strCmdActionDelete= "delete";
    /**
     * The text sent for this action is updateChild, not update, so matching must use this constant
     * rather than the word in its name.
     */
    public static final String strCmdActionUpdate= "updateChild";
    public static final String strCmdActionUpdateVariable= "updatevar";
    public static final String strCmdActionExport= "export";
    public static final String strCmdActionType= "type";
    /**
     * As with update, the action text is startChild, not execute.
     */
    public static final String strCmdActionExecute= "startChild";
    
    
    public static final String strCmdInputVarId= "id";
    public static final String strCmdInputVarSc= "sc";
    public static final String strCmdInputVarKey= "key";
    public static final String strCmdInputVarContainer= "container";    
    public static final String strCmdInputVarLastDataId= "lastDataId";
    public static final String strCmdInputVarModuleName= "moduleName";
    public static final String strCmdInputVarDescription= "description";
    public static final String strCmdInputVarOrder= "order";     
    public static final String strCmdInputVarTypeCheckEvent= "typeCheckEvent";     
    public static final String strCmdInputVarLstCfgEvent= "lstCfgEvent"; 
    public static final String strCmdInputVarLstVariable= "lstVariable";
    public static final String strCmdInputVarLstSourceCfg= "lstSourceCfg";    
    public static final String strCmdInputVarDataSavePeriod= "dataSavePeriod";
    public static final String strCmdInputVardataType= "dataType";
    public static final String strCmdInputVarCheckTimePeriod= "checkTimePeriod";
    public static final String strCmdInputVarIntervalForCheck= "intervalForCheck"; 
    public static final String strCmdInputVarTimeForCheck= "timeForCheck"; 
    public static final String strCmdInputVarCloseTimePeriod= "closeTimePeriod";
    public static final String strCmdInputVarIntervalForClose= "intervalForClose"; 
    public static final String strCmdInputVarTimeForClose= "timeForClose"; 
    public static final String strCmdInputVarDevice= "device";
    public static final String strCmdInputVarAuthId= "authId";
    public static final String strCmdInputVarLstChainedCfg= "lstChainedCfg";
    public static final String strCmdInputVarLstManageCfg= "lstManageCfg";
    public static final String strCmdInputSetUserDifinedSource= "lstUserDifinedSource";
    
    
    
    /**
     * Schedule type codes. TimeUtils offers a matching check for each: isTimeCron and
     * isTimeInterval.
     */
    public static final int intSCTypeCrone= 1; 
    public static final int intSCTypeInterval= 2;
    

    public static final String strPlaceholderExpandModule= "Module";
    public static final String strPlaceholderExpandModuleDesc= "ModuleDecription";
    public static final String strPlaceholderExpandId= "Id";
    public static final String strPlaceholderExpandDate= "Date";
    public static final String strPlaceholderExpandValueString= "Value";
    public static final String strPlaceholderExpandEvent= "Event";
    

    /**
     * The int and Object forms of the off value, 0 and null.
     */
    public static final int intDefaultOff= 0;
    public static final Object objDefaultOff= null;

    

    public static final String strDefaultCheckerDataValue= "checker";
    public static final String strDefaultResultSuccess= "success";
    public static final String strDefaultResultError= "error";
    public static final String strDefaultResultModuleUpdateError= "updateChild error";    
    
    
    
    /**
     * Check-event codes run from 0 to 7. The Off code, 0, has the same value as intDefaultOff.
     */
    public static final int intModuleCfgCheckEventTypeOff= 0;
    public static final int intModuleCfgCheckEventTypeExistAll= 1;
    public static final int intModuleCfgCheckEventTypeNewAll= 2;
    public static final int intModuleCfgCheckEventTypeOldAll= 3;
    public static final int intModuleCfgCheckEventTypeClosedAll= 4;
    public static final int intModuleCfgCheckEventTypeNotExistAll= 5;
    public static final int intModuleCfgCheckEventTypeExistOne= 6;
    public static final int intModuleCfgCheckEventTypeNotExistOne= 7;
    
    
    public static final String strJNILibName= "jnilib";
    

    
    /**
     * Data type codes skip 2: string is 1, the numeric kinds run from 3 to 8, and bytes is 9.
     */
    public static final int intDataTypeString= 1;
    public static final int intDataTypeNumberByte= 3;
    public static final int intDataTypeNumberShort= 4;
    public static final int intDataTypeNumberInteger= 5;
    public static final int intDataTypeNumberLong= 6;
    public static final int intDataTypeNumberFloat= 7;
    public static final int intDataTypeNumberDouble= 8;
    public static final int intDataTypeBytes= 9;
    
    
    /**
     * The values 1, 2 and 4 are distinct single bits, so any OR of them can be split back apart;
     * for example, 1|4 is 5.
     */
    public static final int intModuleDataTypeSourceString= 1;
    public static final int intModuleDataTypeSourceNumber= 2;
    public static final int intModuleDataTypeSourceBytes= 4;    
    
    
    public static final int intMaxSimbolsForPrint= 1000;// max size of string for print to logger or console
    public static final String strMaxSimbolsForPrintMessage= ":VERY BIG VALUE:";// message for big string

    
    
    
    // main properties
    private Properties mainProperties= null;
    // application properties
    private int rmiRegistryPort = 9890;
    /**
     * These values stay in force for any key the file lacks, because initVars passes each field's
     * current value as its fallback.
     */
    private int rmiStopPort = 9891;
    private String rmiStopName= "Stop";
    private int rmiCmdPort = 9892;
    private String rmiCmdName= "Cmd"; 
    private boolean enableMainThread = false;
    private int mainThreadPeriod = 1000;
    private int syncThreadPeriod = 60000;
    /**
     * 60*60*1000 is 3,600,000, which is one hour when read in milliseconds.
     */
    private int cleanThreadPeriod = 60*60*1000;
    private boolean enableHttp = false;
    private int httpPort= 8080;
    private boolean enableCmd = false;
    private boolean enableAgent = false;
    private int rmiAgentPort = 9883;
    private String rmiAgentName= "Agent";
    /**
     * Set while the instance is built, before the constructor body runs. It is replaced only if
     * the file has an agentPassword key.
     */
    private String agentPassword= newAgentPassword();
    /**
     * 60*1000 is 60,000.
     */
    private int agentMaxIdleTime = 60*1000;
    
    
    // jpa properties
    private String jpaUnitName = "SMC";
    /**
     * The fallback JPA settings point at an embedded Derby database. In the URL, create=true makes
     * Derby create MyDB if it does not yet exist.
     */
    private String jpaProvider = "org.eclipse.persistence.jpa.PersistenceProvider";
    private String jpaTargetDatabase = "Derby";
    private String jpaJdbcDriver = "org.apache.derby.jdbc.EmbeddedDriver";
    private String jpaJdbcUrl = "jdbc:derby:MyDB;create=true";
    /**
     * Empty user and password are the fallbacks. A file entry replaces them, even with an empty
     * value.
     */
    private String jpaJdbcUser = "";
    private String jpaJdbcPassword = "";
    /**
     * Kept as the string true rather than a boolean, because getStringProperty does no parsing.
     */
    private String jpaJdbcNativeSql = "true";
    private String jpaDdlGeneration = "create-tables";
    
    
    // modules properties
    private boolean moduleLangJAVA= true;
    /**
     * Both module language flags default to true and are read through getBooleanProperty.
     */
    private boolean moduleLangCPP= true;

    
    /**
     * The file name comes from a system property, for example -Dpropfile=test.properties, or falls
     * back to main.properties.
     */
    private Property() {
        
        logger.debug("startChild init properties");
        
        String propertieFile= System.getProperty("propfile", fileNameMain );
        logger.info("load properties from file " + propertieFile);
        
        // Through String.class, the leading slash makes the name resolve from the classpath root.
        // If the resource is missing, getResourceAsStream gives null, the InputStreamReader
        // constructor throws, and the catch leaves mainProperties null with every field at its
        // default. No charset is given, so the reader uses the platform default.
        try (final Reader reader = new InputStreamReader( propertieFile.getClass().getResourceAsStream("/" + propertieFile)) ) {
            mainProperties = new Properties();
            mainProperties.load(reader);
            // A file that exists but is empty loads without error. isReady then reports false,
            // only a warning is logged, and initVars keeps every default.
            if ( isReady() ) {
                logger.info("load properties success");
            } else {
                logger.warn("mainProperties not found");
            }
            // Runs only after load, so the typed readers see the loaded entries.
            initVars();
        } catch (Exception e) {
            logger.warn("not load properties " + e);
            // Clearing the map makes isReady false for every later caller after any failure in the
            // block above.
            mainProperties = null;
        }
        logger.debug("stopChild init properties");
    }
    
    /**
     * Returns the file's value for key. It returns defaultValue when nothing is loaded or the key
     * is absent. A key written with no value comes back as an empty string, not as the default.
     */
    private String getStringProperty(String key, String defaultValue){
        
        String result= defaultValue;
        
        // check is loaded
        if ( !isReady() ) {
            return result;
        }    
        result = mainProperties.getProperty(key, defaultValue);
        logger.info(key + " " + defaultValue);
        return result;
        
    }
       
    
    /**
     * Uses Integer.parseInt, so a value such as 8080ms, or one beyond int range such as
     * 3000000000, logs a warning and leaves defaultValue.
     */
    private int getIntegerProperty(String key, int defaultValue){
        
        int result= defaultValue;
        
        // check is loaded
        if ( !isReady() ) {
            return result;
        }       
        
        String strTmp = mainProperties.getProperty(key);
        if (strTmp != null) {
            try {
                result = Integer.parseInt(strTmp);
            } catch (NumberFormatException e) {
                logger.warn("value " + strTmp + " for key " + key + " is not valid number");
            }
        }
        logger.info(key + " " + defaultValue);
        
        return result;
        
    }
    
    /**
     * Boolean.parseBoolean yields true only for the word true, in any letter case. So yes or 1
     * reads as false, even for flags whose default is true, such as moduleLangJAVA.
     */
    private boolean getBooleanProperty(String key, boolean defaultValue){
        
        boolean result= defaultValue;
        
        // check is loaded
        if ( !isReady() ) {
            return result;
        }          
        
        String strTmp = mainProperties.getProperty(key);
        if (strTmp != null) {
            try {
                result = Boolean.parseBoolean(strTmp);
            } catch (NumberFormatException e) {
                logger.warn("value " + strTmp + " for key " + key + " is not valid boolean");
            }
        }
        logger.info(key + " " + defaultValue);
        
        return result;
        
    }
    
    /**
     * False before a successful load and also when the file held no entries. Each typed reader
     * checks this first and returns its default when it is false.
     */
    public boolean isReady() {
        if ( mainProperties == null || mainProperties.isEmpty() ) {
            return false;
        } 
        return true;
    }
    
    // write init vars
    private void initVars() {
      
        // Each call passes the field's own current value as the fallback, so the field
        // initializers act as defaults and a missing key changes nothing. Keys match the field
        // names, except the JPA keys, which use dotted names such as jpa.jdbc.url.
        logger.info("startChild initFromFile");
        
        rmiRegistryPort= getIntegerProperty("rmiRegistryPort", rmiRegistryPort);
        rmiStopPort= getIntegerProperty("rmiStopPort", rmiStopPort);
        rmiStopName= getStringProperty("rmiStopName", rmiStopName);
        rmiCmdPort= getIntegerProperty("rmiCmdPort", rmiCmdPort);
        rmiCmdName= getStringProperty("rmiCmdName", rmiCmdName);
        enableMainThread= getBooleanProperty("enableMainThread", enableMainThread);
        mainThreadPeriod= getIntegerProperty("mainThreadPeriod", mainThreadPeriod);
        syncThreadPeriod= getIntegerProperty("syncThreadPeriod", syncThreadPeriod);
        cleanThreadPeriod= getIntegerProperty("cleanThreadPeriod", cleanThreadPeriod);
        enableHttp= getBooleanProperty("enableHttp", enableHttp);
        httpPort= getIntegerProperty("httpPort", httpPort);
        enableCmd= getBooleanProperty("enableCmd", enableCmd);
        enableAgent= getBooleanProperty("enableAgent", enableAgent);
        rmiAgentPort= getIntegerProperty("rmiAgentPort", rmiAgentPort);
        rmiAgentName= getStringProperty("rmiAgentName", rmiAgentName);
        // The null fallback shows whether the key is present, so the generated password is
        // replaced only when the file sets agentPassword, even to an empty value.
        String configuredAgentPassword= getStringProperty("agentPassword", null);
        if (configuredAgentPassword != null) {
            agentPassword= configuredAgentPassword;
        }
        agentMaxIdleTime= getIntegerProperty("agentMaxIdleTime", agentMaxIdleTime);

        
        
        jpaUnitName= getStringProperty("jpa.unitName", jpaUnitName);
        jpaProvider= getStringProperty("jpa.provider", jpaProvider);
        jpaTargetDatabase= getStringProperty("jpa.target-database", jpaTargetDatabase);
        jpaJdbcDriver= getStringProperty("jpa.jdbc.driver", jpaJdbcDriver);
        jpaJdbcUrl= getStringProperty("jpa.jdbc.url", jpaJdbcUrl);
        jpaJdbcUser= getStringProperty("jpa.jdbc.user", jpaJdbcUser);
        jpaJdbcPassword= getStringProperty("jpa.jdbc.password", jpaJdbcPassword);
        jpaJdbcNativeSql= getStringProperty("jpa.jdbc.native-sql", jpaJdbcNativeSql);
        jpaDdlGeneration= getStringProperty("jpa.ddl-generation", jpaDdlGeneration);
        
        moduleLangJAVA= getBooleanProperty("moduleLangJAVA", moduleLangJAVA);
        moduleLangCPP= getBooleanProperty("moduleLangCPP", moduleLangCPP);
                
        logger.info("stopChild initFromFile");
        
    }

    
    
    /**
     * Returns the loaded map itself, or null if loading failed. Edits to it do not reach the
     * fields, which initVars read only once.
     */
    public Properties getMainProperties() {
        return mainProperties;
    }

    public int getRmiRegistryPort() {
        return rmiRegistryPort;
    }

    public int getRmiStopPort() {
        return rmiStopPort;
    }
    
    public String getRmiStopName() {
        return rmiStopName;
    }

    public int getRmiCmdPort() {
        return rmiCmdPort;
    }
    /**
     * Setters exist only for the command port, the command name and enableCmd. Because the enum
     * holds one instance, a change here is seen by every later caller.
     */
    public void setRmiCmdPort(int rmiCmdPort) {
        this.rmiCmdPort = rmiCmdPort;
    }
    
    public String getRmiCmdName() {
        return rmiCmdName;
    }
    public void setRmiCmdName(String rmiCmdName) {
        this.rmiCmdName = rmiCmdName;
    }    

    public boolean isEnableMainThread() {
        return enableMainThread;
    }

    
    public int getSyncThreadPeriod() {
        return syncThreadPeriod;
    }

    public int getCleanThreadPeriod() {
        return cleanThreadPeriod;
    }

    public boolean isEnableHttp() {
        return enableHttp;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public boolean isEnableCmd() {
        return enableCmd;
    }
    
    public void setEnableCmd(boolean enableCmd) {
        this.enableCmd = enableCmd;
    }    
    
    public boolean isEnableAgent() {
        return enableAgent;
    }

    public int getRmiAgentPort() {
        return rmiAgentPort;
    }

    public String getRmiAgentName() {
        return rmiAgentName;
    }

    public String getAgentPassword() {
        return agentPassword;
    }

    /**
     * Static, so the field initializer can call it before the constructor body runs. It draws a
     * random non-negative 130-bit BigInteger and writes it in base 32, using 0 to 9 and a to v,
     * for at most 26 characters.
     */
    private static String newAgentPassword() {
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    public int getAgentMaxIdleTime() {
        return agentMaxIdleTime;
    }

    public int getMainThreadPeriod() {
        return mainThreadPeriod;
    }

    /**
     * A tenth of mainThreadPeriod, by int division: 1000 gives 100 ms, and any period below 10
     * gives 0.
     */
    public int getThreadCloseTimeot() {//ms
        return getMainThreadPeriod() / 10 ;
    }

    
    

    public String getJpaUnitName() {
        return jpaUnitName;
    }

    public String getJpaProvider() {
        return jpaProvider;
    }

    public String getJpaTargetDatabase() {
        return jpaTargetDatabase;
    }

    public String getJpaJdbcDriver() {
        return jpaJdbcDriver;
    }

    public String getJpaJdbcUrl() {
        return jpaJdbcUrl;
    }

    public String getJpaJdbcUser() {
        return jpaJdbcUser;
    }

    public String getJpaJdbcPassword() {
        return jpaJdbcPassword;
    }

    public String getJpaJdbcNativeSql() {
        return jpaJdbcNativeSql;
    }

    public String getJpaDdlGeneration() {
        return jpaDdlGeneration;
    }
    
    
    
    public boolean isModuleLangCPP() {
        return moduleLangCPP;
    }

    public boolean isModuleLangJAVA() {
        return moduleLangJAVA;
    }

}

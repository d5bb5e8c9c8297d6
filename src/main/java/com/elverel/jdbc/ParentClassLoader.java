/*
 * Class loader that delegates to a platform loader first and falls back to a system loader only
 * for class names that start with a configured prefix.
 */
package com.elverel.jdbc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentClassLoader extends ClassLoader {

        protected static final Logger LOGGER = LoggerFactory.getLogger(ParentClassLoader.class);

        private final ClassLoader platformClassLoader;
        private final ClassLoader systemClassLoader;
        private final String[] classLoadFromSystemClassLoader;

        public ParentClassLoader(ClassLoader platformClassLoader, ClassLoader systemClassLoader, String[] prefixes){
                super(platformClassLoader);
                this.platformClassLoader = platformClassLoader;
                this.systemClassLoader = systemClassLoader;
                if(prefixes == null || prefixes.length == 0){
                        // A null or empty prefix array is replaced by one built-in prefix, so the
                        // system fallback is never fully switched off.
                        classLoadFromSystemClassLoader = new String[] {"com.lmax"};
                } else{
                        classLoadFromSystemClassLoader = prefixes;
                }
        }

        /**
         * Reached after parent delegation fails. Prefixed names are retried on the system loader,
         * and every failure is rethrown as ClassNotFoundException with its cause attached.
         */
        @Override
        protected Class<?> findClass(String className) throws ClassNotFoundException{
                try{
                        return platformClassLoader.loadClass(className);
                } catch(ClassNotFoundException e){
                        if(loadFromSystem(className)){
                                try{
                                        return systemClassLoader.loadClass(className);
                                } catch(ClassNotFoundException ee){
                                        throw new ClassNotFoundException(className, ee);
                                }
                        }
                        throw new ClassNotFoundException(className, e);
                }
        }

        private boolean loadFromSystem(String className) {
                for(String prefix : classLoadFromSystemClassLoader){
                        // A plain string prefix test: prefix "a.b" also matches "a.bc.D".
                        if(className.startsWith(prefix)){
                                LOGGER.debug(className + " startswith " + prefix + ", load from system class loader");
                                return true;
                        }
                }
                return false;
        }
}

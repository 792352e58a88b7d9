package com.samsung.dcm.framework.configuration;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.extractors.NamedPlaceExtractor;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * Registry of Extractors of particular MediaDoc classes.
 * All extractors are registered here.
 * Registered extractors can be enabled or disabled.
 */
public class ExtractorsController {

    /**
     * Created on the first getInstance call; the private constructor means no other instance is
     * made here.
     */
    private static ExtractorsController sExtractorsController;

    /**
     * Insertion-ordered set of every extractor passed to registerExtractorForClass. Late-only
     * extractors are never added, so enable/disable by instance cannot reach them.
     */
    Set<Extractor> mRegisteredExtractors = new LinkedHashSet<>();
    /**
     * Keys keep registration order, but each per-key set is a HashSet, so order within one key is
     * not registration order.
     */
    Map<Class<? extends MediaDoc>, Set<Extractor>> mExtractorsForGivenClass = new LinkedHashMap<>();
    /**
     * Shared by early and late registration. Only the first instance of a given runtime class is
     * kept; later instances of the same class are never mapped.
     */
    Map<Class<? extends Extractor>, Extractor> mClassExtractorToInstanceMapper = new LinkedHashMap<>();
    /**
     * Kept apart from mExtractorsForGivenClass, so getExtractorsForClass never returns these.
     */
    Map<Class<? extends MediaDoc>, Set<Extractor>> mLateExtractorsForGivenClass = new LinkedHashMap<>();

    public static ExtractorsController getInstance() {
        if (sExtractorsController == null) {
            sExtractorsController = new ExtractorsController();
        }
        return sExtractorsController;
    }

    /**
     * Register <Extractor> for <MediaDoc> to be included during processing.
     * @param registrationKey <MediaDoc> obligatory extractors key to list registry
     * @param extractor to be added to chain
     * @return True, if params are valid and registration succeed.
     * @throws {@link NullPointerException}
     */
    public boolean registerExtractorForClass(Class<? extends MediaDoc> registrationKey, Extractor extractor) {
        // Both checks run before any registry is touched, so a rejected call leaves all maps
        // unchanged.
        Preconditions.checkNotNull(registrationKey, "Extractor key argument cannot be null");
        Preconditions.checkNotNull(extractor, "Extractor argument cannot be null!");

        return registerExtractor(registrationKey, extractor);
    }

    /**
     * @param extractorsClass <MediaDoc> class extending abstract class.
     * @return Unmodifiable set of Extractors registered under provided key.
     */
    public Set<Extractor> getExtractorsForClass(Class<? extends MediaDoc> extractorsClass) {
        //Non side effect check nullability.
        Set<Extractor> result = mExtractorsForGivenClass.get(extractorsClass);
        // Unknown keys give an empty set, never null. A returned view reflects later registrations
        // under the same key.
        return result != null ? Collections.unmodifiableSet(result) : Collections.<Extractor>emptySet();
    }

    /**
     * @param doc Instance of object extending abstract class of @MediaDoc
     * @return Unmodifiable set of Extractors registered under provided key.
     */
    public Set<Extractor> getExtractorsForClass(MediaDoc doc) {
        Preconditions.checkNotNull(doc, "Argument [doc] cannot be null!");
        // Lookup uses the exact runtime class, with no superclass fallback. A subclass doc does
        // not see extractors registered under its parent class.
        return getExtractorsForClass(doc.getClass());
    }

    /**
     * @param c Extractor class.
     * @return Extractor instance for provided class.
     */
    public Extractor getExtractorInstance(Class<? extends Extractor> c){
        return mClassExtractorToInstanceMapper.get(c);
    }

    /**
     * @param c Extractor class.
     * @return True if provided class has instance paired, and it's enabled.
     */
    public boolean isExtractorEnabled(Class<? extends Extractor> c){
        Extractor registeredExtractor = mClassExtractorToInstanceMapper.get(c);
        // An unmapped class reports disabled rather than throwing.
        return registeredExtractor == null ? false : registeredExtractor.isEnabled();
    }

    /**
     * @return Unmodifiable view on registered extractors.
     */
    public Set<Extractor> getRegisteredExtractors() {
        return Collections.unmodifiableSet(mRegisteredExtractors);
    }

    /**
     * Check if provided instance in combination with registration key, are found in set of
     * registered extractors.
     * @param keyUsed4Registration Extractor pair
     * @param testedExtractor Extractor instance to be verified.
     * @return True if combination of Key and Extractor instance is valid, otherwise false.
     * @throws {@link NullPointerException} if keyUsed4Registration is null.
     */
    public boolean isExtractorRegistered(Class<? extends MediaDoc> keyUsed4Registration, Extractor testedExtractor) {
        Preconditions.checkNotNull(keyUsed4Registration, "Argument [keyUsed4Registration] cannot be null!");
        // Membership relies on the extractor's equals/hashCode within the per-key set.
        return isExtractorRegisteredWithCharacteristics(mExtractorsForGivenClass, keyUsed4Registration, testedExtractor);
    }

    /**
     * Enable previously disabled Extractor. Passed object
     * will be treated as 'wantedInstance' argument for corebone method
     * getExtractorToChangeState.
     * @param registeredExtractor Instance to be searched for.
     * @return True if wanted instance exists in registered set of Extractors, otherwise False.
     */
    public boolean enableRegisteredExtractor(Extractor registeredExtractor) {
        Preconditions.checkNotNull(registeredExtractor, "Argument [registeredExtractor] cannot be null!");

        boolean result = false;
        // The stored instance equal to the argument is the one switched, which may be a different
        // object from the argument.
        Optional<Extractor> extractorToEnable = getExtractorToChangeState(registeredExtractor);
        if (extractorToEnable.isPresent()) {
            extractorToEnable.get().enableExtractor();
            result = true;
        }
        return result;
    }

    /**
     * Disable previously enabled Extractor. Passed object
     * will be treated as 'wantedInstance' argument for corebone method
     * getExtractorToChangeState.
     *
     * @param registeredExtractor Instance to be searched for.
     * @return True if wanted instance exists in registered set of Extractors, otherwise False.
     */
    public boolean disableRegisteredExtractor(Extractor registeredExtractor) {
        Preconditions.checkNotNull(registeredExtractor, "Argument [registeredExtractor] cannot be null!");

        boolean result = false;
        Optional<Extractor> extractorToDisable = getExtractorToChangeState(registeredExtractor);
        if (extractorToDisable.isPresent()) {
            extractorToDisable.get().disableExtractor();
            result = true;
        }
        return result;
    }

    /**
     * Only the instance mapped for NamedPlaceExtractor is switched. If none is registered this
     * does nothing.
     */
    public void onLostInternetConnection() {
        Extractor dependentExtractor = mClassExtractorToInstanceMapper.get(NamedPlaceExtractor.class);
        if (dependentExtractor != null) {
            dependentExtractor.disableExtractor();
            dependentExtractor.setIsConnected(false);
        }
    }

    public void onReconnectToInternet() {
        Extractor dependentExtractor = mClassExtractorToInstanceMapper.get(NamedPlaceExtractor.class);
        if (dependentExtractor != null) {
            dependentExtractor.enableExtractor();
            dependentExtractor.setIsConnected(true);
        }
    }

    /**
     * Returns false when the extractor is already under this key, yet the global set and class map
     * are still checked, so a duplicate call changes nothing.
     */
    private boolean registerExtractor(Class<? extends MediaDoc> extractorKey, Extractor extractor) {
        Set<Extractor> extractorsForGivenClass = mExtractorsForGivenClass.get(extractorKey);
        if (extractorsForGivenClass == null) {
            extractorsForGivenClass = new HashSet<>();
            mExtractorsForGivenClass.put(extractorKey, extractorsForGivenClass);
        }
        boolean result = extractorsForGivenClass.add(extractor);
        if (!mRegisteredExtractors.contains(extractor)) {
            mRegisteredExtractors.add(extractor);
        }

        // Keeps the first instance per class, so getExtractorInstance stays stable across repeated
        // registration.
        if (!mClassExtractorToInstanceMapper.containsKey(extractor.getClass())) {
            mClassExtractorToInstanceMapper.put(extractor.getClass(), extractor);
        }

        return result;
    }

    private Optional<Extractor> getExtractorToChangeState(Extractor extractorToFind) {
        Optional<Extractor> wantedExtractor = Optional.absent();

        // Linear scan in registration order; the first equal element wins.
        for (Extractor extractor : mRegisteredExtractors) {
            if (extractor.equals(extractorToFind)) {
                wantedExtractor = Optional.of(extractor);
                break;
            }
        }

        // An empty Optional if no extractor found for provided instance, otherwise
        // the registered extractor instance wrapped inside of immutable container.
        return wantedExtractor;
    }

    private boolean isExtractorRegisteredWithCharacteristics(Map<Class<? extends MediaDoc>, Set<Extractor>> keyToExtractorsMapper,
                                                             Class<?> keyUsed4Registration,
                                                             Extractor testedExtractor) {
        // The key is typed Class<?> because Map.get accepts any Object. An absent key yields
        // false.
        Set<Extractor> registeredExtractorsSet = keyToExtractorsMapper.get(keyUsed4Registration);
        return registeredExtractorsSet == null ? false : registeredExtractorsSet.contains(testedExtractor);
    }

    private ExtractorsController() {
    }

    /**
     * Registers extractors which will be run in the late processing step.
     */
    public boolean registerLateExtractorForClass(Class<? extends MediaDoc> registrationKey, Extractor extractor) {
        // Unlike registerExtractorForClass, this never adds to mRegisteredExtractors. An extractor
        // registered only here cannot be enabled or disabled by instance, but is reachable through
        // the class map.
        Set<Extractor> extractorsForGivenClass = mLateExtractorsForGivenClass.get(registrationKey);
        if (extractorsForGivenClass == null) {
            extractorsForGivenClass = new HashSet<>();
            mLateExtractorsForGivenClass.put(registrationKey, extractorsForGivenClass);
        }
        boolean result = extractorsForGivenClass.add(extractor);

        if (!mClassExtractorToInstanceMapper.containsKey(extractor.getClass())) {
            mClassExtractorToInstanceMapper.put(extractor.getClass(), extractor);
        }

        return result;
    }

    /**
     * @param extractorsClass <MediaDoc> class extending abstract class.
     * @return Unmodifiable set of late Extractors registered under provided key.
     */
    public Set<Extractor> getLateExtractorsForClass(Class<? extends MediaDoc> extractorsClass) {
        //Non side effect check nullability.
        Set<Extractor> result = mLateExtractorsForGivenClass.get(extractorsClass);
        return result != null ? Collections.unmodifiableSet(result) : Collections.<Extractor>emptySet();
    }

}

// Stand-in for kotlin's GeneratorSequence iterator: the factory's value, then the transform of each, until null.
package app.sequence

class PairIterator(sequence: PairSequence) :
    Iterator<Any> by generateSequence(sequence.factory, sequence.transform).iterator()

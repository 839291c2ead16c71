package app.ui

interface ProgramInfo {
    val programId: Long

    /**
     * Each period is a list of Ints; implementers give their own.
     */
    val timePeriods: List<List<Int>>
}

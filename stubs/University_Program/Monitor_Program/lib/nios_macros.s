# Install data of the program: assembler macros for Nios II assembly programs, copied into a
# project when the Nios II install has none.

# MOVIA reg, address: loads a 32-bit address (or constant) into reg
        .macro  MOVIA reg, address
        movhi   \reg, %hiadj(\address)
        addi    \reg, \reg, %lo(\address)
        .endm

# MOVI32 reg, value: loads a 32-bit value into reg
        .macro  MOVI32 reg, value
        movhi   \reg, %hi(\value)
        ori     \reg, \reg, %lo(\value)
        .endm

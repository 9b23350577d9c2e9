/* As altera-socfpga-hosted.ld, for programs with their own exception vectors: the .vectors
   section is kept where --section-start puts it. */
SECTIONS { .vectors : { KEEP(*(.vectors)) } }
INCLUDE altera-socfpga-hosted-sections.ld

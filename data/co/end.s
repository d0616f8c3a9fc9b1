# Run after a lost battle (revive offer refused or failed): back to the title menu.
4You have fallen.,2000,true
20
